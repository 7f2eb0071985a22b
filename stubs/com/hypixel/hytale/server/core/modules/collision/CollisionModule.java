// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class CollisionModule {
    private static final CollisionModule INSTANCE = new CollisionModule();
    private static final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> TANGIBLE =
            new ResourceType<>("TangibleEntitySpatial");

    public static CollisionModule get() { return INSTANCE; }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getTangibleEntitySpatialResourceType() {
        return TANGIBLE;
    }
}
