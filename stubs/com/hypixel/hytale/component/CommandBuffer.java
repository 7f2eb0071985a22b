// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.component;

/** Deferred changes made while a store is being iterated; this stand-in applies none. */
public final class CommandBuffer<ECS> {
}
