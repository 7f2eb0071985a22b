// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Map pictures of a world's chunks (32 by 32 blocks, one pixel a block). This stand-in paints each
 * chunk from a plain rule: a ground colour whose red follows the chunk x and whose blue follows the chunk z, a darker line along each
 * chunk's west and north edge, and water for blocks -2 to 1 on x. Chunks near players are kept in memory.
 */
public final class WorldMapManager {
    /** Chunks within this many chunks of a player are loaded. */
    public static final int LOAD_RADIUS_CHUNKS = 12;
    private static final int WATER = 0x3366CCFF;

    private final Map<Long, MapImage> inMemory = new ConcurrentHashMap<>();
    private final ExecutorService generator = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "worldmap-generator");
        t.setDaemon(true);
        return t;
    });

    public static long key(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xffffffffL); }

    public CompletableFuture<MapImage> getImageAsync(long chunkKey) {
        MapImage image = inMemory.get(chunkKey);
        if (image != null) return CompletableFuture.completedFuture(image);
        return CompletableFuture.supplyAsync(() -> inMemory.computeIfAbsent(chunkKey, WorldMapManager::paint), generator);
    }

    public MapImage getImageIfInMemory(int chunkX, int chunkZ) { return inMemory.get(key(chunkX, chunkZ)); }

    public void clearImagesInChunks(LongSet chunkKeys) {
        for (LongIterator it = chunkKeys.iterator(); it.hasNext(); ) inMemory.remove(it.nextLong());
    }

    /** Loads the chunks around a block position. */
    public void loadAround(double x, double z) {
        int cx = (int) Math.floor(x) >> 5, cz = (int) Math.floor(z) >> 5;
        for (int dz = -LOAD_RADIUS_CHUNKS; dz <= LOAD_RADIUS_CHUNKS; dz++) {
            for (int dx = -LOAD_RADIUS_CHUNKS; dx <= LOAD_RADIUS_CHUNKS; dx++) getImageAsync(key(cx + dx, cz + dz));
        }
    }

    /** Colour index of a block: 0 ground, 1 chunk edge, 2 water. */
    static int blockColour(int x, int z) {
        if (x >= -2 && x <= 1) return 2;
        return (x & 31) == 0 || (z & 31) == 0 ? 1 : 0;
    }

    private static MapImage paint(long chunkKey) {
        int cx = (int) (chunkKey >> 32), cz = (int) chunkKey;
        int ground = (64 + Math.floorMod(cx * 37, 128)) << 24 | 150 << 16 | (40 + Math.floorMod(cz * 53, 96)) << 8 | 0xFF;
        int[] palette = {ground, darker(ground), WATER};
        byte[] packed = new byte[32 * 32 * 2 / 8];
        for (int i = 0; i < 32 * 32; i++) {
            int index = blockColour(cx * 32 + (i & 31), cz * 32 + (i >> 5));
            packed[(i * 2) >> 3] |= (byte) (index << ((i * 2) & 7));
        }
        return new MapImage(32, 32, (byte) 2, palette, packed);
    }

    private static int darker(int rgba) {
        int r = (rgba >>> 24) * 3 / 4, g = ((rgba >>> 16) & 0xFF) * 3 / 4, b = ((rgba >>> 8) & 0xFF) * 3 / 4;
        return (r << 24) | (g << 16) | (b << 8) | 0xFF;
    }
}
