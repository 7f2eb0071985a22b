// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol;

public final class Color {
    public byte red, green, blue;

    public Color(byte red, byte green, byte blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
