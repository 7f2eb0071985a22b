// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.component;

/** Handle naming one store-wide resource. */
public final class ResourceType<ECS, T> {
    private final String name;

    public ResourceType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
