/*
 * Lays out a fixed pool of 25 tile records as a 5×5 grid of 128-block world tiles around the view
 * center and keeps, per tile, what was last delivered for it. layout rewrites positions, pixel
 * rectangles and content keys of all pooled tiles but leaves the delivered fields alone, so a
 * caller can compare contentKey with deliveredContentKey and then record a send with
 * markDelivered. invalidateAll clears both kinds of fields and the active count, so every tile
 * reads as never delivered until layout runs again.
 */
package com.Calredor.plugin.render;

/**
 * Per-player 5×5 terrain tile grid: positions, sizes and content keys of the tiles around
 * the view center, plus what was last delivered for each tile.
 */
public final class TerrainTileGrid {

    /**
     * Pool size, one record per cell of the 5×5 grid.
     */
    public static final int MAX_TILES = 25;

    /** Blocks each tile covers (fixed logical world region). */
    public static final int TILE_BLOCKS = 128;

    /** Number of 32-block chunks along one tile edge. */
    public static final int CHUNKS_PER_TILE = TILE_BLOCKS / BufferedImageTileCache.CHUNK_BLOCKS;

    // FNV-1a 64-bit offset basis and prime, used for the content key.
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    /**
     * Mutable per-tile record reused across frames; layout writes its fields directly and callers
     * read them.
     */
    public static final class Tile {
        public int tileX;
        public int tileZ;
        /** Draw origin and size of the tile in display pixels. */
        public int dstLeft;
        public int dstTop;
        public int dstWidth;
        public int dstHeight;
        public boolean active;
        /** Content key of the tile when it was last delivered. */
        public long deliveredContentKey;
        /** Signature of the tile when it was last delivered. */
        public int deliveredSignature = 0;
        /** Path the tile's image was last delivered as; empty = never delivered. */
        public String deliveredPath = "";
        /** Content hash of the image last delivered at {@link #deliveredPath}. */
        public String deliveredHash = "";
        /** Key derived from {@code (tileX, tileZ)}; changes when the tile moves to another position. */
        public long contentKey;

        /** Record what this tile was last delivered as. */
        public void markDelivered(long key, int signature, String path, String hash) {
            // Only the delivered fields change; position, rectangle and contentKey stay as layout
            // set them.
            this.deliveredContentKey = key;
            this.deliveredSignature = signature;
            this.deliveredPath = path;
            this.deliveredHash = hash;
        }

        /** Back to the never-delivered, inactive state. */
        public void reset() {
            this.active = false;
            this.deliveredContentKey = 0L;
            this.deliveredSignature = 0;
            this.deliveredPath = "";
            this.deliveredHash = "";
            this.contentKey = 0L;
        }
    }

    /**
     * Records are allocated once in the constructor and reused, so tile(index) returns a non-null
     * record for indices 0 to 24.
     */
    private final Tile[] tiles = new Tile[MAX_TILES];
    private int activeCount;   // tiles live this frame, pooled indices [0, activeCount)

    public TerrainTileGrid() {
        for (int i = 0; i < MAX_TILES; i++) {
            this.tiles[i] = new Tile();
        }
    }

    /** The tile at the given pooled index. */
    public Tile tile(int index) {
        return this.tiles[index];
    }

    /** How many tiles are active this frame. */
    public int activeCount() {
        return this.activeCount;
    }

    /** Drop the whole grid back to the never-delivered state. */
    public void invalidateAll() {
        for (Tile t : this.tiles) {
            t.reset();   // drop all delivered state
        }
        this.activeCount = 0;
    }

    /**
     * Fill the grid around the tile containing the view center: the 5×5 block
     * {@code [centerTile-2..centerTile+2]} on both axes. Each tile is one fifth of the view's
     * display width in pixels, so all 25 tiles have the same pixel size.
     *
     * @param originX view window left edge in blocks
     * @param originZ view window top edge in blocks
     * @param viewBlocksWide view window width in blocks
     * @param viewBlocksHigh view window height in blocks
     * @param pxPerBlock display pixels per block
     * @return the number of active tiles (always 25)
     */
    public int layout(int originX, int originZ, int viewBlocksWide, int viewBlocksHigh, int pxPerBlock) {
        // View center in blocks, e.g. origin 0 and width 256 give block 128, which floorDiv puts
        // in tile 1, while block -1 falls in tile -1 rather than 0.
        int playerBlockX = originX + viewBlocksWide / 2;
        int playerBlockZ = originZ + viewBlocksHigh / 2;
        int centerTileX = Math.floorDiv(playerBlockX, TILE_BLOCKS);
        int centerTileZ = Math.floorDiv(playerBlockZ, TILE_BLOCKS);
        int displayPxWide = viewBlocksWide * pxPerBlock;
        // Tile size depends only on the width: 256 blocks at 2 px per block give 512/5 = 102 px,
        // so the grid spans 510 px; the view height only affects the center.
        int tilePixels = Math.max(1, displayPxWide / 5);
        int live = 0;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                // Row-major order: index 0 is the top-left tile (dx = dz = -2) and index 12 the
                // center tile.
                Tile t = this.tiles[live++];
                t.tileX = centerTileX + dx;
                t.tileZ = centerTileZ + dz;
                t.dstLeft = (dx + 2) * tilePixels;
                t.dstTop = (dz + 2) * tilePixels;
                t.dstWidth = tilePixels;
                t.dstHeight = tilePixels;
                t.active = true;
                // The key depends only on tile coordinates, so a position keeps the same key from
                // frame to frame.
                t.contentKey = packKey(t.tileX, t.tileZ);
            }
        }
        for (int i = live; i < MAX_TILES; i++) {
            this.tiles[i].active = false;
        }
        this.activeCount = live;   // 25
        return this.activeCount;
    }

    /** Pack (tileX, tileZ) into one 64-bit content key (FNV-1a over the two ints). */
    private static long packKey(int tileX, int tileZ) {
        long h = FNV_OFFSET;
        // Masking to an unsigned long stops negative coordinates from sign-extending into the
        // upper 32 bits before the XOR.
        h = (h ^ (tileX & 0xFFFFFFFFL)) * FNV_PRIME;
        h = (h ^ (tileZ & 0xFFFFFFFFL)) * FNV_PRIME;
        return h;
    }
}
