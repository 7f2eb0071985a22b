// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.protocol.Asset;

import java.util.concurrent.CompletableFuture;

/** An asset shared with clients: a name, a content hash and its bytes. */
public abstract class CommonAsset {
    private final String name;
    private final String hash;
    private final byte[] bytes;

    protected CommonAsset(String name, String hash, byte[] bytes) {
        this.name = name;
        this.hash = hash;
        this.bytes = bytes;
    }

    protected abstract CompletableFuture<byte[]> getBlob0();

    public CompletableFuture<byte[]> getBlob() { return getBlob0(); }

    public String getName() { return name; }

    public Asset toPacket() { return new Asset(name, hash); }

    protected byte[] bytes() { return bytes; }
}
