// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.player.ClientMovement;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.EventRegistry;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.io.StandInClient;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/** The server's worlds and online players; players join, move and leave through it. */
public final class Universe {
    private static final Universe INSTANCE = new Universe();

    private final Map<UUID, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() { return INSTANCE; }

    public World getWorld(UUID uuid) { return uuid == null ? null : worlds.get(uuid); }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        return players.values().stream().filter(p -> matching.matches(name, p.getUsername())).findFirst().orElse(null);
    }

    public CompletableFuture<Void> getUniverseReady() { return CompletableFuture.completedFuture(null); }

    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(world.getWorldUuid(), world);
        return world;
    }

    /** A player joins the world at (0, 64, 0); the same name always gets the same UUID. */
    public PlayerRef connect(String username, World world, StandInClient client) {
        UUID uuid = UUID.nameUUIDFromBytes(("Player:" + username.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        PlayerRef player = new PlayerRef(uuid, username, world.getWorldUuid(), new Vector3d(0, 64, 0), new PacketHandler(client));
        players.put(uuid, player);
        world.run(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = store.addEntity();
            store.putComponent(ref, PlayerRef.getComponentType(), player);
            store.putComponent(ref, Player.getComponentType(), new Player(player));
            store.putComponent(ref, EntityModule.get().getTransformComponentType(), player.getTransformComponent());
            player.setReference(ref);
            world.getWorldMapManager().loadAround(0, 0);
            EventRegistry.dispatch(new PlayerReadyEvent(ref));
        }).join();
        return player;
    }

    /** The player's client reports a packet; a movement is applied after the inbound filters saw it. */
    public void receive(PlayerRef player, Packet packet) {
        PacketAdapters.handleInbound(player, packet);
        if (packet instanceof ClientMovement m) {
            Position p = m.absolutePosition;
            player.moveTo(new Vector3d(p.x, p.y, p.z), new Rotation3f(m.pitch, m.yaw, 0));
            getWorld(player.getWorldUuid()).getWorldMapManager().loadAround(p.x, p.z);
        }
    }

    public void disconnect(PlayerRef player) {
        World world = getWorld(player.getWorldUuid());
        world.run(() -> {
            EventRegistry.dispatch(new PlayerDisconnectEvent(player));
            world.getEntityStore().getStore().removeEntity(player.getReference());
            players.remove(player.getUuid());
        }).join();
        player.getPacketHandler().getClient().disconnected();
    }
}
