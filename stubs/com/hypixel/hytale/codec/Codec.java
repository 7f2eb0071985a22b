// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.codec;

/** Turns a raw value received from a client into a typed value. */
public interface Codec<T> {
    Codec<String> STRING = raw -> raw == null ? null : String.valueOf(raw);
    Codec<Float> FLOAT = raw -> raw == null ? null
            : raw instanceof Number n ? n.floatValue() : Float.parseFloat(String.valueOf(raw).trim());

    T decode(Object raw);
}
