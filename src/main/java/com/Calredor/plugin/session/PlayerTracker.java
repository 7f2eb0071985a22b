package com.Calredor.plugin.session;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.player.ClientMovement;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.joml.Vector3d;

/**
 * Tracks player positions by observing inbound {@link ClientMovement}
 * packets through an inbound packet filter.
 *
 * <p>Position is captured from every inbound {@link ClientMovement} packet and
 * stored in a {@link ConcurrentHashMap} keyed by player UUID.</p>
 */
public final class PlayerTracker {
    /**
     * Shared across all players. An entry lasts until remove or shutdown, and each new movement
     * packet overwrites it.
     */
    private static final ConcurrentMap<UUID, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final AtomicReference<PacketFilter> FILTER_REF = new AtomicReference<>();

    private PlayerTracker() {}

    /**
     * Installs the inbound packet filter. Idempotent.
     */
    public static void register() {
        // Only the caller that flips false to true installs the filter, so racing register calls
        // add one filter.
        if (REGISTERED.compareAndSet(false, true)) {
            // Runs for every inbound packet. Anything other than ClientMovement returns straight
            // away.
            PacketFilter filter = PacketAdapters.registerInbound((playerRef, packet) -> {
                if (!(packet instanceof ClientMovement movement)) {
                    return;
                }
                if (playerRef == null) {
                    return;
                }
                UUID uuid = playerRef.getUuid();
                if (uuid == null) {
                    return;
                }
                Vector3d pos = toVec3d(movement.absolutePosition);
                if (pos == null) {
                    return;
                }
                // The latest packet wins. No ordering or staleness check is applied.
                SNAPSHOTS.put(uuid, new Snapshot(pos));
            });
            FILTER_REF.set(filter);
        }
    }

    public static void shutdown() {
        // getAndSet(null) lets only one concurrent shutdown deregister the filter.
        PacketFilter f = FILTER_REF.getAndSet(null);
        if (f != null) {
            PacketAdapters.deregisterInbound(f);
        }
        SNAPSHOTS.clear();
        // Cleared last so a later register call can install a fresh filter.
        REGISTERED.set(false);
    }

    /** Evicts the snapshot for {@code uuid}. */
    public static void remove(UUID uuid) {
        if (uuid != null) {
            SNAPSHOTS.remove(uuid);
        }
    }

    /**
     * @return {@code true} when a {@link ClientMovement} has been captured for
     *         {@code uuid}.
     */
    public static boolean hasSnapshot(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        Snapshot s = SNAPSHOTS.get(uuid);
        return s != null && s.position() != null;
    }

    /**
     * @return the absolute world position of {@code ref} as observed from
     *         inbound {@link ClientMovement} packets, or {@code null} if
     *         {@code ref} is null. Falls back to
     *         {@link PlayerRef#getTransform()} when no snapshot exists, and
     *         to {@code (0, 0, 0)} if that is unavailable too.
     */
    public static Vector3d getPosition(PlayerRef ref) {
        if (ref == null) {
            return null;
        }
        UUID uuid = ref.getUuid();
        Snapshot s = uuid != null ? SNAPSHOTS.get(uuid) : null;
        if (s != null && s.position() != null) {
            // Returns a copy, so callers can mutate the result without touching the stored
            // snapshot.
            return new Vector3d(s.position());
        }
        // Fallback when no movement packet has been observed yet.
        try {
            // Any Throwable from the transform lookup falls through to the origin fallback.
            @SuppressWarnings("deprecation")
            Transform t = ref.getTransform();
            if (t != null && t.getPosition() != null) {
                return new Vector3d(t.getPosition());
            }
        } catch (Throwable ignored) {}
        // Callers can't tell this from a real origin position; hasSnapshot tells whether a packet
        // was seen.
        return new Vector3d(0, 0, 0);
    }

    private static Vector3d toVec3d(Position pos) {
        return pos != null ? new Vector3d(pos.x, pos.y, pos.z) : null;
    }

    record Snapshot(Vector3d position) {}
}
