// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A non-player creature, known by its role name. */
public final class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>("NPCEntity");

    private final String roleName;

    public NPCEntity(String roleName) { this.roleName = roleName; }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public String getRoleName() { return roleName; }
}
