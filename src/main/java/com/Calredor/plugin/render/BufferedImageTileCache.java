package com.Calredor.plugin.render;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes a chunk's palette-indexed {@code MapImage} into a {@link BufferedImage} once per tile
 * revision; hands back a {@link Entry} that any composite strategy can read from.
 *
 * <p>Entries are keyed by (chunkX, chunkZ) and validated against the tile's content
 * <em>signature</em> — when the server sends a new image for that chunk the signature
 * changes and we decode again. Untiled (signature 0) tiles return a {@code null} entry,
 * which callers should treat as "paint a neutral background for this cell."
 */
public final class BufferedImageTileCache {

    /** Hytale chunks are 32×32 blocks; tile-grid coordinate = world block ÷ 32. */
    public static final int CHUNK_BLOCKS = 32;
    /** Shift for {@code worldBlock >> CHUNK_SHIFT → chunkCoord}. */
    public static final int CHUNK_SHIFT = 5;

    /** Decoded tile payload. {@code image} is always {@code TYPE_INT_ARGB}. */
    public static final class Entry {
        public final BufferedImage image;
        public final int[] pixels;
        public final int width;
        public final int height;
        public final int signature;

        Entry(BufferedImage image, int[] pixels, int width, int height, int signature) {
            this.image = image;
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.signature = signature;
        }
    }

    private final Map<Long, Entry> entries;

    public BufferedImageTileCache(int capacity) {
        // Capacities below 16 are raised to 16.
        int cap = Math.max(16, capacity);
        // Access-ordered map: get() moves an entry to the tail, so removeEldestEntry evicts the
        // least recently used tile once size exceeds cap. An initial capacity of cap*2 at 0.75
        // load avoids rehashing before eviction starts.
        this.entries = new LinkedHashMap<Long, Entry>(cap * 2, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Entry> eldest) {
                return size() > cap;
            }
        };
    }

    public static long key(int chunkX, int chunkZ) {
        // chunkX fills the high 32 bits and chunkZ the low 32; the mask stops chunkZ's sign
        // extension from overwriting chunkX. Example: (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | ((long) chunkZ & 0xffffffffL);
    }

    /**
     * Returns the cached decode for {@code (chunkX, chunkZ)} when {@code currentSig} matches,
     * otherwise decodes {@code img}, caches the result, and returns it. Returns {@code null}
     * for untiled or undecodable tiles — caller paints a background fill instead.
     */
    public synchronized Entry getOrBuild(int chunkX, int chunkZ, MapImage img, int currentSig) {
        if (currentSig == 0) return null;
        long k = key(chunkX, chunkZ);
        Entry e = entries.get(k);
        // A changed signature falls through, and the new decode replaces the entry under the same
        // key.
        if (e != null && e.signature == currentSig) return e;
        DecodedTile decoded = decode(img);
        // A failed decode leaves any older entry cached but still returns null.
        if (decoded == null) return null;
        e = new Entry(decoded.image, decoded.pixels, decoded.width, decoded.height, currentSig);
        entries.put(k, e);
        return e;
    }

    public synchronized void clear() {
        entries.clear();
    }

    /** Unpack the server's packed-indices payload into a TYPE_INT_ARGB BufferedImage. */
    private static DecodedTile decode(MapImage img) {
        if (img == null || img.packedIndices == null || img.packedIndices.length == 0) return null;
        int bits = img.bitsPerIndex & 0xFF;
        if (bits == 0 || img.palette == null || img.palette.length == 0) return null;

        // Non-positive dimensions fall back to a single 32-pixel chunk.
        int stride = img.width > 0 ? img.width : CHUNK_BLOCKS;
        int height = img.height > 0 ? img.height : CHUNK_BLOCKS;
        BufferedImage bi = new BufferedImage(stride, height, BufferedImage.TYPE_INT_ARGB);

        // Pre-convert palette (0xRRGGBBAA) to Java ARGB once.
        int[] palette = img.palette;
        int[] argb = new int[palette.length];
        for (int i = 0; i < palette.length; i++) {
            int c = palette[i];
            // Example: 0xFF000080 (red, alpha 0x80) becomes ARGB 0x80FF0000.
            int a = c & 0xFF;
            int r = (c >> 24) & 0xFF;
            int g = (c >> 16) & 0xFF;
            int b = (c >> 8) & 0xFF;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        // This is the image's own backing array, so writes to out land directly in bi.
        int[] out = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        byte[] packed = img.packedIndices;
        int mask = (1 << bits) - 1;
        int palLen = palette.length;
        int total = stride * height;

        // Bit-packed little-endian reader. Works for any bitsPerIndex 1..8.
        for (int idx = 0; idx < total; idx++) {
            int bitOffset = idx * bits;
            int byteIndex = bitOffset >>> 3;
            // On a short payload the remaining pixels stay 0, which is fully transparent.
            if (byteIndex >= packed.length) break;
            int bitShift = bitOffset & 7;
            int raw = (packed[byteIndex] & 0xFF) >>> bitShift;
            // An index that straddles a byte boundary takes its high bits from the next byte.
            // Example: bits=3, idx=2 gives bitOffset 6, so two bits come from byte 0 and one from
            // byte 1.
            if (bitShift + bits > 8 && byteIndex + 1 < packed.length) {
                raw |= (packed[byteIndex + 1] & 0xFF) << (8 - bitShift);
            }
            int paletteIdx = raw & mask;
            // Palette indices past the palette's end leave the pixel transparent.
            if (paletteIdx < palLen) out[idx] = argb[paletteIdx];
        }

        return new DecodedTile(bi, out, stride, height);
    }

    private static final class DecodedTile {
        final BufferedImage image;
        final int[] pixels;
        final int width;
        final int height;

        DecodedTile(BufferedImage image, int[] pixels, int width, int height) {
            this.image = image;
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }
}
