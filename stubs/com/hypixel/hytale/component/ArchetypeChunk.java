// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.component;

import java.util.List;

/** A batch of entities that share a component, as handed out by Store.forEachChunk. */
public final class ArchetypeChunk<ECS> {
    private final Store<ECS> store;
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(Store<ECS> store, List<Ref<ECS>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() { return refs.size(); }

    public <T> T getComponent(int index, ComponentType<ECS, T> type) {
        return store.getComponent(refs.get(index), type);
    }
}
