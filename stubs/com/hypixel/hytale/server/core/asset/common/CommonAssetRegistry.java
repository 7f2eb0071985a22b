// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.asset.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's shared assets by name; each name lists the packs that provide it, last one wins. */
public final class CommonAssetRegistry {
    private static final Map<String, List<PackAsset>> ASSETS = new ConcurrentHashMap<>();

    private CommonAssetRegistry() {}

    public record PackAsset(String pack, CommonAsset asset) {}

    /** Adds an asset that a pack provides. */
    public static void register(String pack, String name, byte[] bytes) {
        CommonAsset asset = new CommonAsset(name, Integer.toHexString(java.util.Arrays.hashCode(bytes)), bytes) {
            @Override
            protected CompletableFuture<byte[]> getBlob0() { return CompletableFuture.completedFuture(bytes()); }
        };
        ASSETS.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(new PackAsset(pack, asset));
    }

    public static CommonAsset getByName(String name) {
        List<PackAsset> packs = ASSETS.get(name);
        return packs == null || packs.isEmpty() ? null : packs.get(packs.size() - 1).asset();
    }

    public static boolean hasCommonAsset(String name) { return getByName(name) != null; }

    public static Collection<List<PackAsset>> getAllAssets() { return new ArrayList<>(ASSETS.values()); }
}
