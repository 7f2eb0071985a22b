// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** Filters every packet a client sends passes through before the server acts on it. */
public final class PacketAdapters {
    private static final List<PacketFilter> INBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {}

    public static PacketFilter registerInbound(BiConsumer<PlayerRef, Packet> watcher) {
        PacketFilter filter = watcher::accept;
        INBOUND.add(filter);
        return filter;
    }

    public static void deregisterInbound(PacketFilter filter) { INBOUND.remove(filter); }

    public static void handleInbound(PlayerRef playerRef, Packet packet) {
        INBOUND.forEach(f -> f.accept(playerRef, packet));
    }
}
