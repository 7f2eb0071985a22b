// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.modules.entity.component;

import org.joml.Vector3d;

/** An entity's position in the world. */
public final class TransformComponent {
    private final Vector3d position;

    public TransformComponent(Vector3d position) { this.position = position; }

    public Vector3d getPosition() { return position; }
}
