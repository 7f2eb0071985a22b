// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;

/** A world's entity store. */
public final class EntityStore {
    private final Store<EntityStore> store = new Store<>();

    public Store<EntityStore> getStore() { return store; }
}
