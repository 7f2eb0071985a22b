// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.universe.world.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A world's blocks, as block type indices; 0 is empty. */
public final class ChunkStore {
    private final Map<Long, Integer> blocks = new ConcurrentHashMap<>();

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
    }

    public void setBlock(int x, int y, int z, int blockIndex) { blocks.put(key(x, y, z), blockIndex); }

    public int getBlock(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), 0); }
}
