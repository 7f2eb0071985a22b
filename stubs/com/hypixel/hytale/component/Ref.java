// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.component;

/** Reference to one entity of a store; invalid once the entity is removed. */
public final class Ref<ECS> {
    private final Store<ECS> store;
    private volatile boolean valid = true;

    Ref(Store<ECS> store) { this.store = store; }

    public boolean isValid() { return valid; }

    public Store<ECS> getStore() { return store; }

    void invalidate() { valid = false; }
}
