// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

/** A world's game clock; the sunlight follows the hour of the day. */
public final class WorldTimeResource {
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>("WorldTime");

    private volatile Instant gameTime;

    public WorldTimeResource(Instant gameTime) { this.gameTime = gameTime; }

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() { return TYPE; }

    public Instant getGameTime() { return gameTime; }

    public void setGameTime(Instant gameTime) { this.gameTime = gameTime; }

    /** 1 from 06:00 to 18:00, 0 from 20:00 to 04:00, rising and falling in between. */
    public double getSunlightFactor() {
        double hour = (gameTime.getEpochSecond() % 86400L) / 3600.0;
        if (hour >= 6 && hour < 18) return 1.0;
        if (hour >= 18 && hour < 20) return 1.0 - (hour - 18) / 2.0;
        if (hour >= 4 && hour < 6) return (hour - 4) / 2.0;
        return 0.0;
    }
}
