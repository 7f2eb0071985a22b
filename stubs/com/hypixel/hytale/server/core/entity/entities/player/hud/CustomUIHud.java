// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A HUD on a player's screen, built from UI commands. */
public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    private final String id;

    protected CustomUIHud(PlayerRef playerRef, String id) {
        this.playerRef = playerRef;
        this.id = id;
    }

    protected abstract void build(UICommandBuilder builder);

    public void show() {
        UICommandBuilder builder = new UICommandBuilder();
        build(builder);
        playerRef.getPacketHandler().getClient().showHud(id, builder);
    }

    public void update(boolean clear, UICommandBuilder builder) {
        playerRef.getPacketHandler().getClient().updateHud(id, clear, builder);
    }
}
