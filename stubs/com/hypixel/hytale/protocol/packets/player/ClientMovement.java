// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;

/** Sent by a client when its player moves; yaw and pitch in radians. */
public final class ClientMovement implements Packet {
    public Position absolutePosition;
    public float yaw, pitch;

    public ClientMovement(Position absolutePosition, float yaw, float pitch) {
        this.absolutePosition = absolutePosition;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
