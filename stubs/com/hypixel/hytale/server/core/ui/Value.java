// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.ui;

public final class Value<T> {
    private final T value;

    private Value(T value) { this.value = value; }

    public static <T> Value<T> of(T value) { return new Value<>(value); }

    @Override
    public String toString() { return String.valueOf(value); }
}
