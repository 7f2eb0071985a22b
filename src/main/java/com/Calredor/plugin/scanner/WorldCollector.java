/*
 * Gathers a per-player snapshot of world state for a minimap: player position and heading, named
 * NPCs within a horizontal radius, the block under the crosshair, the map markers already sent to
 * the player, and map tile images. collect claims a single in-flight slot and queues the gathering
 * on the world's thread. That task builds a Snapshot and passes it to the server's scheduled
 * executor, which fetches tile images and then calls the callback. A generation counter shared by
 * collect, the queued task and reset decides which task may release the in-flight slot, and a
 * two-second timeout frees a slot whose task never finishes.
 */
package com.Calredor.plugin.scanner;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarkerComponent;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.accessor.SectionReader;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.util.TargetUtil;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class WorldCollector {

    /**
     * Built once on the world thread; every field is final, but the tileImages array is filled in
     * after construction on the executor thread, before the callback sees it.
     */
    public static final class Snapshot {
        /**
         * Position is NaN in x and z, and 0 in y, when the transform read failed; validPosition
         * tells the two cases apart.
         */
        public final double playerX, playerY, playerZ;
        public final float  playerYaw;
        public final boolean validPosition;

        // WAILA look data
        public final double eyeX, eyeY, eyeZ;
        /**
         * Facing vector from the player's transform; it is set only when look data was requested
         * and the transform read succeeded.
         */
        public final double dirX, dirY, dirZ;
        public final boolean hasLookDir;

        // NPC entities (named only)
        public final double[] entityX, entityY, entityZ;
        /**
         * Role names line up by index with entityX/Y/Z, and each array has exactly entityCount
         * entries, empty when no scan ran.
         */
        public final String[] entityRoles;
        public final int     entityCount;

        // Block raycast hit
        public final String  blockId;
        /**
         * Block coordinates of the raycast hit; they are meaningful only when hasBlock is true,
         * and blockId is then a non-blank asset id.
         */
        public final int     blockTX, blockTY, blockTZ;
        public final boolean hasBlock;

        // Waypoints
        public final List<Object[]> waypointRaw;

        // Tile images
        public final MapImage[]  tileImages;
        /**
         * Equals the requested tile count; a slot stays null when its image could not be fetched
         * at delivery time.
         */
        public final int         tileCount;

        /**
         * Stamped when the constructor runs on the world thread, so it does not include the later
         * time spent fetching tile images.
         */
        public final long capturedAtMs;
        /** How long this collection waited in the world queue before executing (ms). */
        public final long queueWaitMs;
        /** How long the world-thread execute() body took (ms). */
        public final long worldExecMs;

        Snapshot(double px, double py, double pz, float yaw, boolean vp,
                 double ex, double ey, double ez,
                 double dx, double dy, double dz, boolean hd,
                 double[] eX, double[] eY, double[] eZ, String[] eR, int eC,
                 String bId, int bTX, int bTY, int bTZ, boolean hB,
                 List<Object[]> wp, MapImage[] ti, int tc,
                 long queueWaitMs, long worldExecMs) {
            this.playerX=px; this.playerY=py; this.playerZ=pz; this.playerYaw=yaw; this.validPosition=vp;
            this.eyeX=ex; this.eyeY=ey; this.eyeZ=ez;
            this.dirX=dx; this.dirY=dy; this.dirZ=dz; this.hasLookDir=hd;
            this.entityX=eX; this.entityY=eY; this.entityZ=eZ; this.entityRoles=eR; this.entityCount=eC;
            this.blockId=bId; this.blockTX=bTX; this.blockTY=bTY; this.blockTZ=bTZ; this.hasBlock=hB;
            this.waypointRaw=wp; this.tileImages=ti; this.tileCount=tc;
            // capturedAtMs is the only field the constructor computes itself rather than copying
            // from an argument.
            this.capturedAtMs   = System.currentTimeMillis();
            this.queueWaitMs    = queueWaitMs;
            this.worldExecMs    = worldExecMs;
        }
    }

    private static final HytaleLogger LOGGER           = HytaleLogger.forEnclosingClass();
    /**
     * Squared to 53824 in collect for the horizontal distance test.
     */
    private static final double       DEFAULT_ENTITY_RANGE = 232.0;
    /**
     * Maximum reach of the crosshair block raycast.
     */
    private static final double       WAILA_RANGE       = 10.0;   // block raycast distance
    /**
     * Added to the feet y coordinate to place the reported eye point.
     */
    private static final double       EYE_HEIGHT        = 1.6;
    /**
     * Vertical extent of the cylinder passed to the spatial structure; the radius comes from the
     * scan range.
     */
    private static final double       SPATIAL_QUERY_HEIGHT = 96.0;
    /**
     * An in-flight flag older than this is treated as stuck and cleared at the next collect call.
     */
    private static final long         STALE_TIMEOUT_MS  = 2000;

    // Growable entity buffer
    private static final class EntityBuffer {
        /**
         * Starts at 128 slots and doubles when full, so the 129th add grows all four arrays to
         * 256; n counts the filled slots.
         */
        double[] x = new double[128], y = new double[128], z = new double[128];
        String[] r = new String[128];
        int n = 0;
        void add(double px, double py, double pz, String role) {
            // The four arrays are always grown together, keeping their lengths equal so the same
            // index stays valid in each.
            if (n == x.length) {
                int nc = x.length * 2;
                x = Arrays.copyOf(x, nc); y = Arrays.copyOf(y, nc);
                z = Arrays.copyOf(z, nc); r = Arrays.copyOf(r, nc);
            }
            x[n]=px; y[n]=py; z[n]=pz; r[n]=role; n++;
        }
    }

    /**
     * Set while a collection is queued or running on the world thread; it is cleared before tile
     * images are fetched, so a new collection can start before the previous callback runs.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    /**
     * Written only while inFlight is claimed and read by the stale check; volatile so the check
     * sees the latest start time.
     */
    private volatile long inFlightSince = 0;
    /**
     * Incremented by every accepted collect and by reset; a queued task compares it with its own
     * value to tell whether it is still current.
     */
    private final AtomicLong collectGen = new AtomicLong();

    // Diagnostic counters
    private final AtomicLong totalCollections  = new AtomicLong();
    /**
     * Counts calls rejected because another collection held the in-flight slot.
     */
    private final AtomicLong skippedCollections = new AtomicLong();
    /**
     * Sum and maximum of world-thread time in milliseconds, from dequeue to just before the
     * snapshot is built.
     */
    private final AtomicLong totalWorldMs      = new AtomicLong();
    private final AtomicLong maxWorldMs        = new AtomicLong();

    public long    getTotalCollections()   { return totalCollections.get(); }
    public long    getSkippedCollections() { return skippedCollections.get(); }
    public long    getTotalWorldMs()       { return totalWorldMs.get(); }
    public long    getMaxWorldMs()         { return maxWorldMs.get(); }

    /** Reset diagnostic counters. */
    public void resetDiagnostics() {
        // Each counter is zeroed separately, so a collection finishing at the same moment can
        // leave the four values briefly inconsistent with one another.
        totalCollections.set(0);
        skippedCollections.set(0);
        totalWorldMs.set(0);
        maxWorldMs.set(0);
    }

    // Overload using the default entity scan range
    public boolean collect(PlayerRef ref, World world,
                           long[] tileChunkKeys, int tileCount,
                           boolean needEntities, boolean needWaila,
                           boolean needWaypoints, Consumer<Snapshot> callback) {
        // Passes DEFAULT_ENTITY_RANGE as the scan radius; the return value has the same meaning as
        // the full overload's.
        return collect(ref, world, tileChunkKeys, tileCount,
                       needEntities, needWaila, needWaypoints, DEFAULT_ENTITY_RANGE, callback);
    }

    /**
     * Synchronized so that the stale check, the claim of inFlight and its start time are one step
     * for concurrent callers.
     *
     * @param entityScanRange world-space radius (blocks) for NPC capture.
     *
     * @return false if skipped because a previous collection is still in flight;
     *         true otherwise.
     */
    public synchronized boolean collect(PlayerRef ref, World world,
                           long[] tileChunkKeys, int tileCount,
                           boolean needEntities, boolean needWaila,
                           boolean needWaypoints,
                           double entityScanRange,
                           Consumer<Snapshot> callback) {

        // Force-clear stuck in-flight after timeout
        if (inFlight.get() && System.currentTimeMillis() - inFlightSince > STALE_TIMEOUT_MS) {
            // The stuck task keeps its old generation, and the next successful claim bumps the
            // counter, so if that task ever runs it either returns early or skips clearing the
            // flag it no longer owns.
            inFlight.set(false);
            LOGGER.atWarning().log("Minimap collection stuck >%dms — force-cleared", STALE_TIMEOUT_MS);
        }
        // Only one caller can flip the flag from false to true, so concurrent callers get false
        // and are counted as skipped.
        if (!inFlight.compareAndSet(false, true)) {
            skippedCollections.incrementAndGet();
            return false; // collection already running
        }
        inFlightSince = System.currentTimeMillis();
        totalCollections.incrementAndGet();
        long myGen = collectGen.incrementAndGet();
        // Copies the first tileCount keys so the queued task is unaffected if the caller reuses
        // the array; if the array is shorter, Arrays.copyOf pads the copy with zero keys.
        final long[] keys = tileCount > 0 ? Arrays.copyOf(tileChunkKeys, tileCount) : new long[0];
        // Squared once so the per-entity test needs no square root; a range of 232 gives 53824.
        final double entityRangeSq = entityScanRange * entityScanRange;
        final long   submitMs = System.currentTimeMillis(); // time when execute() called

        try { world.execute(() -> {
            // A reset or a newer collection bumped the generation while this task waited, so it
            // does nothing and leaves inFlight to its current owner.
            if (collectGen.get() != myGen) return;

            final long worldStartMs = System.currentTimeMillis(); // time when world thread dequeued
            try {
                // ── Player transform ─────────────────────────────────────
                double px=Double.NaN, py=0, pz=Double.NaN;
                float yaw=0;
                boolean validPos=false;
                double eyeX=0,eyeY=0,eyeZ=0,dirX=0,dirY=0,dirZ=0;
                boolean hasLookDir=false;

                // Any failure reading the transform or head rotation leaves validPos false, which
                // turns off the entity scan and the raycast below.
                try {
                    Vector3d pos = ref.getTransform().getPosition();
                    px=pos.x; py=pos.y; pz=pos.z;
                    Rotation3f hr = ref.getHeadRotation();
                    // The y component of the head rotation is reported as the yaw.
                    yaw = hr.y();
                    validPos = true;

                    if (needWaila) {
                        eyeX=px; eyeY=py+EYE_HEIGHT; eyeZ=pz;
                        Vector3d dir = ref.getTransform().getDirection();
                        dirX=dir.x; dirY=dir.y; dirZ=dir.z;
                        hasLookDir=true;
                    }
                } catch (Throwable ignored) {}

                // ── NPC entities (named only) ────────────────────────────
                double[] eX=null, eY=null, eZ=null;
                String[] eRoles=null;
                int entityCount=0;

                EntityBuffer buf = new EntityBuffer();
                // The entity scan also runs when only look data was requested.
                if ((needEntities || needWaila) && validPos) {
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    if (store != null) {
                        // Effectively final copies of px and pz for use inside the chunk lambda
                        // below.
                        final double capPX = px, capPZ = pz;

                        // A null result means the spatial resource was unavailable or the query
                        // threw; an empty list means the query ran and found nothing.
                        List<Ref<EntityStore>> nearby = querySpatialNearby(store, px, py, pz, entityScanRange);

                        if (nearby != null) {
                            ComponentType<EntityStore, TransformComponent> transformType = EntityModule.get().getTransformComponentType();
                            ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
                            int sz = nearby.size();
                            for (int n = 0; n < sz; n++) {
                                Ref<EntityStore> eref = nearby.get(n);
                                // Refs are skipped if null or no longer valid; only NPCs with a
                                // non-empty role name and a transform are kept.
                                if (eref == null || !eref.isValid()) continue;
                                NPCEntity npc = store.getComponent(eref, npcType);
                                if (npc == null) continue;
                                String role = npc.getRoleName();
                                if (role == null || role.isEmpty()) continue;
                                TransformComponent transform = store.getComponent(eref, transformType);
                                if (transform == null) continue;
                                double ex = transform.getPosition().x;
                                double ez = transform.getPosition().z;
                                double dx = ex - capPX, dz = ez - capPZ;
                                // Horizontal test only: with range 232, an NPC at dx 200 and dz
                                // 120 gives 40000 plus 14400, which is 54400 and above 53824, so
                                // it is skipped; height does not count here.
                                if (dx*dx+dz*dz > entityRangeSq) continue;
                                buf.add(ex, transform.getPosition().y, ez, role); // world-space
                            }
                        } else {
                            // Fallback: iterate all chunks, read transform from chunk
                            store.forEachChunk(NPCEntity.getComponentType(), (chunk, commandBuffer) -> {
                                for (int i = 0; i < chunk.size(); ++i) {
                                    TransformComponent transform = chunk.getComponent(i, EntityModule.get().getTransformComponentType());
                                    if (transform == null) continue;
                                    double ex = transform.getPosition().x;
                                    double ez = transform.getPosition().z;
                                    double dx = ex - capPX, dz = ez - capPZ;
                                    if (dx*dx+dz*dz > entityRangeSq) continue;
                                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                                    if (npc == null) continue;
                                    String role = npc.getRoleName();
                                    if (role == null || role.isEmpty()) continue;
                                    buf.add(ex, transform.getPosition().y, ez, role);
                                }
                            });
                        }
                        // Trims the buffers to exactly the number of hits so the snapshot arrays
                        // carry no unused slots.
                        entityCount = buf.n;
                        eX = Arrays.copyOf(buf.x, entityCount);
                        eY = Arrays.copyOf(buf.y, entityCount);
                        eZ = Arrays.copyOf(buf.z, entityCount);
                        eRoles = Arrays.copyOf(buf.r, entityCount);
                    }
                }

                // ── Block raycast hit ────────────────────────────────────
                String blockId=null;
                int btx=0,bty=0,btz=0;
                boolean hasBlock=false;
                // Runs only when look data was requested and the player transform was read;
                // hasLookDir already implies the other two, given how it is set above.
                if (needWaila && validPos && hasLookDir) {
                    try {
                        Ref<EntityStore> eRef = ref.getReference();
                        if (eRef != null && eRef.isValid()) {
                            Store<EntityStore> st = world.getEntityStore().getStore();
                            if (st != null) {
                                // Asks the target utility for the block the player's entity is
                                // aiming at within 10 blocks; a null result leaves hasBlock false.
                                Vector3i tp = TargetUtil.getTargetBlock(eRef, WAILA_RANGE, st);
                                if (tp != null) {
                                    SectionReader sr = new SectionReader(world.getChunkStore());
                                    int bid = sr.getBlock(tp.x, tp.y, tp.z);
                                    BlockType bt = BlockType.getAssetMap().getAsset(bid);
                                    // Unknown block types and blank ids are treated as no hit.
                                    if (bt != null && !bt.isUnknown()) {
                                        String raw = bt.getId();
                                        if (raw != null && !raw.isBlank()) {
                                            blockId=raw; btx=tp.x; bty=tp.y; btz=tp.z;
                                            hasBlock=true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }

                // ── Waypoints ────────────────────────────────────────────
                List<Object[]> waypointRaw = Collections.emptyList();
                if (needWaypoints) {
                    try {
                        Ref<EntityStore> eRef = ref.getReference();
                        if (eRef != null) {
                            Store<EntityStore> st = world.getEntityStore().getStore();
                            if (st != null) {
                                Player p = st.getComponent(eRef, Player.getComponentType());
                                if (p != null) {
                                    // Each row holds id, name, marker image, the marker itself, x,
                                    // z and packed ARGB tint, in that order; consumers read by
                                    // index, so the order must be kept.
                                    var raw = new ArrayList<Object[]>();
                                    p.getWorldMapTracker().getSentMarkers().forEach((id, m) -> {
                                        // Markers without a position are dropped.
                                        if (m != null && m.transform.position != null) {
                                            raw.add(new Object[]{id, m.name, m.markerImage, m,
                                                m.transform.position.x, m.transform.position.z, extractTintArgb(m)});
                                        }
                                    });
                                    waypointRaw = raw;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }

                // ── Tile manager reference (read on world thread) ────────
                WorldMapManager tileManager = tileCount > 0 ? world.getWorldMapManager() : null;

                // ── Timing stats ─────────────────────────────────────────
                long worldElapsedMs = System.currentTimeMillis() - worldStartMs;
                long queueWaitMs    = worldStartMs - submitMs;
                totalWorldMs.addAndGet(worldElapsedMs);
                // Atomic max update
                long prev; do {
                    prev = maxWorldMs.get();
                    if (worldElapsedMs <= prev) break;
                } while (!maxWorldMs.compareAndSet(prev, worldElapsedMs));

                // ── Build partial snapshot on world thread ───────────────
                var snap = new Snapshot(
                    px, py, pz, yaw, validPos,
                    eyeX, eyeY, eyeZ, dirX, dirY, dirZ, hasLookDir,
                    eX != null ? eX : new double[0],
                    eY != null ? eY : new double[0],
                    eZ != null ? eZ : new double[0],
                    eRoles != null ? eRoles : new String[0],
                    entityCount,
                    blockId, btx, bty, btz, hasBlock,
                    waypointRaw,
                    new MapImage[tileCount], tileCount,  // tileImages slots — filled off world thread
                    queueWaitMs, worldElapsedMs);

                // Only clear inFlight if this collection is still the current generation
                if (collectGen.get() == myGen) {
                    // Released before the images are fetched, so world-thread work and image
                    // fetching for successive collections can overlap.
                    inFlight.set(false);
                }

                // Resolve tile images and deliver snapshot on the server's scheduled executor
                HytaleServer.SCHEDULED_EXECUTOR.execute(() -> {
                    // getNow(null) takes an image only if it is already available; a pending image
                    // leaves its slot null rather than blocking the executor thread.
                    if (tileManager != null) {
                        for (int i = 0; i < tileCount; i++) {
                            try { snap.tileImages[i] = tileManager.getImageAsync(keys[i]).getNow(null); }
                            catch (Throwable ignored) {}
                        }
                    }
                    // The callback always runs on the executor thread, never on the world thread,
                    // even when no tiles were requested.
                    callback.accept(snap);
                });

            } catch (Throwable t) {
                // Same generation guard for the error path
                if (collectGen.get() == myGen) {
                    // A failure past this point, such as an exception from building the snapshot
                    // or from submitting to the executor, releases the slot only if no reset or
                    // newer collection has taken it; the callback is then never called.
                    inFlight.set(false);
                }
                LOGGER.atWarning().withCause(t).log("Minimap world collection failed");
            }
        }); } catch (Throwable t) {
            // Submission itself failed, so no task exists and the flag is cleared unconditionally.
            inFlight.set(false);
            LOGGER.atFine().withCause(t).log("Minimap collection not submitted (world unavailable)");
        }
        // True also when submission failed; only an occupied slot produces false.
        return true;
    }

    public void reset() {
        // A queued task from before this call returns early, and a running one will not clear
        // inFlight; clearing it here lets the next collect proceed at once.
        collectGen.incrementAndGet(); // invalidate any in-flight collection
        inFlight.set(false);
    }

    // ── Spatial query ─────────────────────────────────────────────────────────
    // Uses the CollisionModule tangible-entity spatial structure to collect nearby
    // entity refs into the thread-local reference list, with a fixed query height.
    @SuppressWarnings("unchecked")
    private List<Ref<EntityStore>> querySpatialNearby(Store<EntityStore> store,
                                                       double px, double py, double pz,
                                                       double range) {
        // Any failure returns null so the caller switches to the chunk scan fallback instead of
        // failing the collection.
        try {
            var rt = CollisionModule.get().getTangibleEntitySpatialResourceType();
            if (rt == null) return null;
            var spatial = store.getResource((ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>>) rt);
            if (spatial == null) return null;
            // The shared thread-local list is cleared before use; the caller iterates it before
            // any other query on the same thread could refill it.
            List<Ref<EntityStore>> out = SpatialResource.getThreadLocalReferenceList();
            out.clear();
            spatial.getSpatialStructure().collectCylinder(
                new Vector3d(px, py, pz), range, SPATIAL_QUERY_HEIGHT, out);
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Tint extraction ──────────────────────────────────────────────────────
    static int extractTintArgb(MapMarker m) {
        // Returns 0 when the marker has no components, no tint with a color, or reading throws;
        // otherwise it uses the first tint component that has a color.
        try {
            if (m.components == null) return 0;
            for (MapMarkerComponent comp : m.components) {
                if (comp instanceof TintComponent tc && tc.color != null) {
                    // Packs full alpha with red, green and blue; red 255, green 128, blue 0 gives
                    // 0xFFFF8000, and each mask keeps only the low eight bits, so a byte value of
                    // -1 becomes 255.
                    return 0xFF000000
                        | ((tc.color.red & 0xFF) << 16)
                        | ((tc.color.green & 0xFF) << 8)
                        | (tc.color.blue & 0xFF);
                }
            }
        } catch (Throwable ignored) {}
        return 0;
    }
}
