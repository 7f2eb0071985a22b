// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol;

/** A position as carried in packets. */
public final class Transform {
    public Position position;

    public Transform(Position position) { this.position = position; }
}
