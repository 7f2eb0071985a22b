// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Color;

public final class TintComponent extends MapMarkerComponent {
    public Color color;

    public TintComponent(Color color) { this.color = color; }
}
