// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import org.joml.Vector3d;

/** An online player: identity, connection, and the entity that stands for it in its world. */
public final class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");

    private final UUID uuid;
    private final String username;
    private final UUID worldUuid;
    private final PacketHandler packetHandler;
    private final TransformComponent transform;
    private volatile Rotation3f headRotation = new Rotation3f(0, 0, 0);
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username, UUID worldUuid, Vector3d position, PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.worldUuid = worldUuid;
        this.transform = new TransformComponent(position);
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public UUID getWorldUuid() { return worldUuid; }

    @Deprecated
    public Transform getTransform() {
        synchronized (transform) {
            return new Transform(new Vector3d(transform.getPosition()), headRotation);
        }
    }

    public Rotation3f getHeadRotation() { return headRotation; }

    public Ref<EntityStore> getReference() { return reference; }

    public Holder<EntityStore> getHolder() { return reference == null ? null : new Holder<>(reference); }

    public PacketHandler getPacketHandler() { return packetHandler; }

    public void sendMessage(Message message) { packetHandler.getClient().chat(String.valueOf(message)); }

    TransformComponent getTransformComponent() { return transform; }

    void setReference(Ref<EntityStore> reference) { this.reference = reference; }

    /** The server accepts a movement the client reported. */
    void moveTo(Vector3d position, Rotation3f head) {
        synchronized (transform) {
            transform.getPosition().set(position);
            headRotation = head;
        }
    }
}
