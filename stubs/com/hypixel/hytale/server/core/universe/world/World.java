// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.metrics.metric.HistoricMetric;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/** A world: its entities, blocks, map and clock, changed only on its own thread. */
public final class World {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final int TPS = 30;

    private final String name;
    private final UUID uuid;
    private final ExecutorService thread;
    private final EntityStore entityStore = new EntityStore();
    private final ChunkStore chunkStore = new ChunkStore();
    private final WorldMapManager worldMapManager = new WorldMapManager();
    private final HistoricMetric taskLengths = new HistoricMetric(TimeUnit.SECONDS.toNanos(10));

    public World(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "world-" + name);
            t.setDaemon(true);
            return t;
        });
        Store<EntityStore> store = entityStore.getStore();
        store.putResource(WorldTimeResource.getResourceType(), new WorldTimeResource(Instant.ofEpochSecond(12 * 3600)));
        store.putResource(CollisionModule.get().getTangibleEntitySpatialResourceType(), new SpatialResource<>(() -> {
            Map<Ref<EntityStore>, Vector3d> positions = new LinkedHashMap<>();
            for (Ref<EntityStore> ref : store.refsWith(EntityModule.get().getTransformComponentType())) {
                TransformComponent t = store.getComponent(ref, EntityModule.get().getTransformComponentType());
                if (t != null) positions.put(ref, new Vector3d(t.getPosition()));
            }
            return positions;
        }));
    }

    public UUID getWorldUuid() { return uuid; }

    /** Queues a task on the world thread; tasks run one at a time, in order. */
    public void execute(Runnable task) {
        thread.execute(() -> {
            long start = System.nanoTime();
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.atSevere().withCause(t).log("World task failed in %s", name);
            } finally {
                long end = System.nanoTime();
                taskLengths.add(end, end - start);
            }
        });
    }

    /** As execute, with a future that completes when the task has run. */
    public CompletableFuture<Void> run(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    /** Spawns a creature with the given role at a position. */
    public Ref<EntityStore> spawnNpc(String role, Vector3d position) {
        CompletableFuture<Ref<EntityStore>> spawned = new CompletableFuture<>();
        execute(() -> {
            Store<EntityStore> store = entityStore.getStore();
            Ref<EntityStore> ref = store.addEntity();
            store.putComponent(ref, NPCEntity.getComponentType(), new NPCEntity(role));
            store.putComponent(ref, EntityModule.get().getTransformComponentType(), new TransformComponent(position));
            spawned.complete(ref);
        });
        return spawned.join();
    }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    public WorldMapManager getWorldMapManager() { return worldMapManager; }

    public int getTps() { return TPS; }

    public long getTickStepNanos() { return TimeUnit.SECONDS.toNanos(1) / TPS; }

    /** How long the world thread's tasks took over the last ten seconds. */
    public HistoricMetric getBufferedTickLengthMetricSet() { return taskLengths; }
}
