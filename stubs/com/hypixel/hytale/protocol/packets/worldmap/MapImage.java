// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol.packets.worldmap;

/** One chunk's map picture: palette (0xRRGGBBAA) and little-endian bit-packed palette indices. */
public final class MapImage {
    public int width, height;
    public byte bitsPerIndex;
    public int[] palette;
    public byte[] packedIndices;

    public MapImage(int width, int height, byte bitsPerIndex, int[] palette, byte[] packedIndices) {
        this.width = width;
        this.height = height;
        this.bitsPerIndex = bitsPerIndex;
        this.palette = palette;
        this.packedIndices = packedIndices;
    }
}
