// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.math.vector;

/** Pitch (x), yaw (y) and roll (z) in radians. Yaw 0 faces north (-Z); a positive yaw turns west. */
public final class Rotation3f {
    private final float pitch, yaw, roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public float x() { return pitch; }

    public float y() { return yaw; }

    public float yaw() { return yaw; }
}
