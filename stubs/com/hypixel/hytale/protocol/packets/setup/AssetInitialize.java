// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Asset;
import com.hypixel.hytale.protocol.Packet;

public final class AssetInitialize implements Packet {
    public final Asset asset;
    public final int totalSize;

    public AssetInitialize(Asset asset, int totalSize) {
        this.asset = asset;
        this.totalSize = totalSize;
    }
}
