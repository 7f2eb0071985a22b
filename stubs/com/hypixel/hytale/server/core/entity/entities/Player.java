// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapTracker;

/** The player entity's component: its open pages and the map markers sent to it. */
public final class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");

    private final PageManager pageManager;
    private final WorldMapTracker worldMapTracker = new WorldMapTracker();

    public Player(PlayerRef playerRef) { this.pageManager = new PageManager(playerRef); }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public PageManager getPageManager() { return pageManager; }

    public WorldMapTracker getWorldMapTracker() { return worldMapTracker; }
}
