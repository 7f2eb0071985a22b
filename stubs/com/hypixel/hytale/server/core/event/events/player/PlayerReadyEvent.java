// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Fired once a joining player's entity is in the world. */
public final class PlayerReadyEvent {
    private final Ref<EntityStore> playerRef;

    public PlayerReadyEvent(Ref<EntityStore> playerRef) { this.playerRef = playerRef; }

    public Ref<EntityStore> getPlayerRef() { return playerRef; }
}
