// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol;

/** Anything sent between server and client. */
public interface Packet {
}
