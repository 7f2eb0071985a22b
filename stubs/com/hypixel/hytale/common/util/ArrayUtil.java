// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.common.util;

import java.util.Arrays;

public final class ArrayUtil {
    private ArrayUtil() {}

    /** Splits data into consecutive parts of partSize bytes; the last part holds the rest. */
    public static byte[][] split(byte[] data, int partSize) {
        int parts = Math.max(1, (data.length + partSize - 1) / partSize);
        byte[][] out = new byte[parts][];
        for (int i = 0; i < parts; i++) {
            out[i] = Arrays.copyOfRange(data, i * partSize, Math.min(data.length, (i + 1) * partSize));
        }
        return out;
    }
}
