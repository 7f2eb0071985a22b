package com.Calredor.plugin.render;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;

/**
 * Cheap content fingerprint for a {@link MapImage}, used to detect when the
 * same tile content changed and the displayed image is now out of date. The
 * entire packedIndices blob is not hashed; instead a fixed offset pattern is
 * sampled across the packed bytes and mixed with width, height, bitsPerIndex
 * and a palette sample, giving a 32-bit signature.
 *
 * Collision risk: two different tiles would have to agree on all sampled
 * indices AND dimensions AND palette sample. The risk is accepted in exchange
 * for a fixed, fast hash that does not scale with tile size.
 */
public final class TerrainImageSignature {

    public static final int EMPTY = 0;

    /** Sample offsets as fractions of the packed array length. */
    private static final float[] PROBES = {
        0.02f, 0.07f, 0.13f, 0.19f, 0.27f, 0.34f, 0.41f, 0.49f,
        0.56f, 0.63f, 0.71f, 0.78f, 0.85f, 0.91f, 0.96f, 0.99f
    };

    private TerrainImageSignature() {}

    /** Never returns 0 for an image — re-substituted to 1 so 0 unambiguously means "empty". */
    public static int of(MapImage img) {
        // A null image, missing indices and empty indices all give EMPTY.
        if (img == null || img.packedIndices == null || img.packedIndices.length == 0) {
            return EMPTY;
        }

        int h = 0x811C9DC5; // FNV-1a offset basis
        h = mix(h, img.width);
        h = mix(h, img.height);
        // Only the low 8 bits of bitsPerIndex feed the hash.
        h = mix(h, img.bitsPerIndex & 0xFF);

        int[] palette = img.palette;
        if (palette != null) {
            h = mix(h, palette.length);
            // Palette sample: roughly every eighth entry.
            int step = Math.max(1, palette.length / 8);
            for (int i = 0; i < palette.length; i += step) {
                h = mix(h, palette[i]);
            }
        }

        byte[] packed = img.packedIndices;
        for (float probe : PROBES) {
            // Clamp the probe into [0, length-1]. For 100 bytes, probe 0.99 reads index 99. For a
            // 1-byte array every probe reads index 0.
            int idx = Math.min(packed.length - 1, Math.max(0, (int) (probe * packed.length)));
            h = mix(h, packed[idx] & 0xFF);
        }

        // A hash that lands on 0 is moved to 1, so EMPTY keeps meaning only "no image or no
        // indices".
        return h == EMPTY ? 1 : h;
    }

    private static int mix(int h, int v) {
        // FNV-1a single-step: xor then multiply by prime.
        h ^= v;
        h *= 0x01000193;
        return h;
    }
}
