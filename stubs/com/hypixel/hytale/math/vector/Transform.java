// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

/** A position with a rotation. */
public final class Transform {
    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() { return position; }

    /** Unit look direction of the rotation. */
    public Vector3d getDirection() {
        double pitch = rotation.x(), yaw = rotation.y();
        return new Vector3d(-Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), -Math.cos(yaw) * Math.cos(pitch));
    }
}
