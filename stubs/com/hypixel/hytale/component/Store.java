// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Entities with their components, and store-wide resources. */
public class Store<ECS> {
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<ECS, ?>, Object> resources = new ConcurrentHashMap<>();

    public synchronized Ref<ECS> addEntity() {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    public synchronized void removeEntity(Ref<ECS> ref) {
        entities.remove(ref);
        ref.invalidate();
    }

    public synchronized <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T value) {
        entities.get(ref).put(type, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> c = entities.get(ref);
        return c == null ? null : (T) c.get(type);
    }

    public <T> void putResource(ResourceType<ECS, T> type, T value) { resources.put(type, value); }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<ECS, T> type) { return (T) resources.get(type); }

    /** Every entity that has the given component. */
    public synchronized List<Ref<ECS>> refsWith(ComponentType<ECS, ?> type) {
        List<Ref<ECS>> out = new ArrayList<>();
        entities.forEach((ref, c) -> { if (c.containsKey(type)) out.add(ref); });
        return out;
    }

    /** Hands every entity that has the given component to the consumer, as one chunk. */
    public void forEachChunk(ComponentType<ECS, ?> type, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        List<Ref<ECS>> refs = refsWith(type);
        if (!refs.isEmpty()) consumer.accept(new ArchetypeChunk<>(this, refs), new CommandBuffer<>());
    }
}
