package com.Calredor.plugin.render;

import com.hypixel.hytale.common.util.ArrayUtil;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.protocol.packets.setup.RequestCommonAssetsRebuild;
import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Delivers the plugin's procedural HUD texture blobs to a player over the CommonAssets channel:
 * {@code AssetInitialize} (metadata + total size) → {@code AssetPart} (~2.5 MiB slices) →
 * {@code AssetFinalize}.
 *
 * <p>Paths are caller-supplied (hash-versioned), so de-dup is by path: a path that already holds
 * the same hash for a player is not written again.
 */
public final class AssetPublisher {

    /** ~2.5 MiB per {@code AssetPart} slice. */
    private static final int PART_SIZE = 2_621_440;

    /** playerUuid → (logicalPath → hash) of what we have already written to that player's cache. */
    private static final ConcurrentMap<UUID, ConcurrentMap<String, String>> DELIVERED = new ConcurrentHashMap<>();
    /** playerUuid → lock serializing {@link #deliver} so paths for one player never interleave. */
    private static final ConcurrentMap<UUID, Object> DELIVERY_LOCKS = new ConcurrentHashMap<>();

    private AssetPublisher() {
    }

    /** SHA-256 hex of {@code bytes}; used to version paths and de-dup identical content. */
    public static String hashOf(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(bytes));
        } catch (NoSuchAlgorithmException e) { // never for SHA-256
            return Integer.toHexString(Arrays.hashCode(bytes));
        }
    }

    /** Drop a player's delivery cache (call on disconnect so memory is reclaimed). */
    public static void clearForPlayer(UUID uuid) {
        // Once the hashes are gone, the next deliver to this player sends every path again.
        DELIVERED.remove(uuid);
        DELIVERY_LOCKS.remove(uuid);
    }

    /**
     * Delivers {@code text} (as UTF-8) to {@code playerRef} at {@code path}, then asks the client
     * to rebuild its CommonAssets index so {@code $file} references can resolve it.
     *
     * @return true if the asset was actually written
     */
    public static boolean deliverText(PlayerRef playerRef, String path, String text) {
        // Empty text is never delivered and never triggers an index rebuild.
        if (text == null || text.isEmpty()) {
            return false;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        boolean ok = deliver(playerRef, path, bytes);
        // The rebuild is requested only when bytes were written, so a de-duplicated call sends no
        // packets at all.
        if (ok) {
            // Ask the client to rebuild its asset index so the new text becomes resolvable.
            PacketHandler handler = playerRef.getPacketHandler();
            if (handler != null) {
                handler.write(new RequestCommonAssetsRebuild());
            }
        }
        return ok;
    }

    /**
     * Writes {@code bytes} to the player's client cache at {@code path}. No-op if the exact same
     * bytes already live at that path. Large blobs are split into {@link #PART_SIZE} slices.
     *
     * @return true if the asset was actually delivered
     */
    public static boolean deliver(PlayerRef playerRef, String path, byte[] bytes) {
        return deliver(playerRef, path, bytes, null);
    }

    /**
     * As {@link #deliver(PlayerRef, String, byte[])}, but accepts a pre-computed SHA-256 hex
     * digest to avoid an O(n) re-hash when the caller already knows the hash.
     *
     * @param precomputedHash SHA-256 hex of {@code bytes}, or {@code null} to compute it here
     * @return true if the asset was actually delivered
     */
    public static boolean deliver(PlayerRef playerRef, String path, byte[] bytes, String precomputedHash) {
        // Empty payloads are never sent and never recorded as delivered.
        if (playerRef == null || bytes == null || bytes.length == 0) {
            return false;
        }
        PacketHandler handler = playerRef.getPacketHandler();
        if (handler == null) {
            return false;
        }
        UUID uuid = playerRef.getUuid();
        // One lock per player UUID: deliveries to different players run in parallel, while one
        // player's Initialize/Part/Finalize sequence is never interleaved with another call's.
        Object lock = DELIVERY_LOCKS.computeIfAbsent(uuid, u -> new Object());
        synchronized (lock) {
            // An empty precomputed hash is treated like null, and the digest is computed here.
            String hash = (precomputedHash != null && !precomputedHash.isEmpty())
                    ? precomputedHash
                    : hashOf(bytes);
            ConcurrentMap<String, String> delivered =
                    DELIVERED.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>());
            String prev = delivered.get(path);
            // De-dup is per path; the same bytes under a different path are still sent.
            if (hash.equals(prev)) {
                return false; // identical content already cached for this path
            }

            RuntimeAsset asset = new RuntimeAsset(path, bytes, hash);
            // Example: a 6 MiB blob splits into parts of 2.5, 2.5 and 1 MiB.
            byte[][] parts = ArrayUtil.split(bytes, PART_SIZE);

            // Initialize announces the total length, so the parts that follow must add up to
            // bytes.length and all come before Finalize.
            handler.write(new AssetInitialize(asset.toPacket(), bytes.length));
            for (byte[] part : parts) {
                handler.write(new AssetPart(part));
            }
            handler.write(new AssetFinalize());

            // Recorded only after every packet is written; if a write throws, the path stays
            // unrecorded and the next call resends it.
            delivered.put(path, hash);
            return true;
        }
    }

    /** A transient {@link CommonAsset} carrying the raw bytes we want the client to cache. */
    private static final class RuntimeAsset extends CommonAsset {
        private final byte[] data;

        RuntimeAsset(String path, byte[] data, String hash) {
            super(path, hash, data);
            // The subclass keeps its own reference so getBlob0 can return the same in-memory
            // array.
            this.data = data;
        }

        @Override
        protected CompletableFuture<byte[]> getBlob0() {
            // The bytes are already in memory, so the future is returned already complete.
            return CompletableFuture.completedFuture(data);
        }
    }
}
