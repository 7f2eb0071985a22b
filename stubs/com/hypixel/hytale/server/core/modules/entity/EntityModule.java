// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();
    private static final ComponentType<EntityStore, TransformComponent> TRANSFORM = new ComponentType<>("Transform");

    public static EntityModule get() { return INSTANCE; }

    public ComponentType<EntityStore, TransformComponent> getTransformComponentType() { return TRANSFORM; }
}
