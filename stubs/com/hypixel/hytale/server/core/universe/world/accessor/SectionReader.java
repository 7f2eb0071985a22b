// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.universe.world.accessor;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Reads blocks of a world's chunk store. */
public final class SectionReader {
    private final ChunkStore chunkStore;

    public SectionReader(ChunkStore chunkStore) { this.chunkStore = chunkStore; }

    public int getBlock(int x, int y, int z) { return chunkStore.getBlock(x, y, z); }
}
