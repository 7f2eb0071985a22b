// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A page whose client events come back as T, decoded by the page's codec. */
public abstract class InteractiveCustomUIPage<T> {
    protected final PlayerRef playerRef;
    private final CustomPageLifetime lifetime;
    private final BuilderCodec<T> codec;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    protected void close() {
        playerRef.getPacketHandler().getClient().closePage(this);
    }

    protected void sendUpdate(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        playerRef.getPacketHandler().getClient().updatePage(this, commands, events, clear);
    }

    void attach(Ref<EntityStore> ref, Store<EntityStore> store) {
        this.ref = ref;
        this.store = store;
    }

    /** A client event arrived: decode its values and hand them to the page on the world thread. */
    public CompletableFuture<Void> receiveEvent(Map<String, Object> values) {
        T data = codec.decode(values);
        return Universe.get().getWorld(playerRef.getWorldUuid()).run(() -> handleDataEvent(ref, store, data));
    }

    /** The player dismissed the page. */
    public void dismiss() {
        if (lifetime == CustomPageLifetime.CanDismiss) onDismiss(ref, store);
    }
}
