// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A kind of block. Index 0 is the empty block, which counts as unknown. */
public final class BlockType {
    private static final AssetMap ASSET_MAP = new AssetMap();

    private final String id;
    private final boolean unknown;

    private BlockType(String id, boolean unknown) {
        this.id = id;
        this.unknown = unknown;
    }

    public static AssetMap getAssetMap() { return ASSET_MAP; }

    public boolean isUnknown() { return unknown; }

    public String getId() { return id; }

    public static final class AssetMap {
        private final List<BlockType> types = new CopyOnWriteArrayList<>(List.of(new BlockType("Empty", true)));

        public BlockType getAsset(int index) { return index >= 0 && index < types.size() ? types.get(index) : null; }

        /** The index of the block type with this id, added on first use. */
        public synchronized int getIndex(String id) {
            for (int i = 0; i < types.size(); i++) if (types.get(i).getId().equals(id)) return i;
            types.add(new BlockType(id, false));
            return types.size() - 1;
        }
    }
}
