package com.Calredor.plugin.ui.logic;

import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.render.AssetPaths;
import com.Calredor.plugin.render.AssetPublisher;
import com.Calredor.plugin.render.BufferedImageTileCache;
import com.Calredor.plugin.render.MinimapEncoder;
import com.Calredor.plugin.render.MinimapRenderer;
import com.Calredor.plugin.render.TerrainTileGrid;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Owns the per-player tile grid state and the async tile-fetch lifecycle.
 *
 * Responsibilities:
 *  - Lay out the tile grid and collect tiles that need fetching.
 *  - Run the async render/PNG/AssetPublisher.deliver pipeline on the
 *    background executor.
 *  - Apply tile slots to the client UI and store delivered asset metadata.
 *  - Track per-slot sweep/retry state and tile content keys.
 */
public class TileManager {

    private static final int    MAX_CACHED_TILE_ASSETS   = 300;
    private static final long   INITIAL_LOAD_BURST_MS    = 6000L;
    private static final long   INITIAL_HOT_BURST_MS     = 1800L;
    private static final int    MAX_FETCHES_PER_TICK      = 24;
    private static final int    MAX_FETCHES_BURST         = 48;
    private static final int    MAX_FETCHES_HOT_BURST     = 72;

    // ── Injected dependencies ─────────────────────────────────────────────────
    private final PlayerRef   ownerRef;
    private final MinimapConfig      config;
    private final int         blockSize;
    private final int    displaySize;
    private final int         blocksPerSide;

    private final int         overscanBlocks;

    // ── Tile state ────────────────────────────────────────────────────────────
    private final TerrainTileGrid          tileGrid      = new TerrainTileGrid();
    /**
     * Twenty-five slots form a 5x5 grid. tileId maps a slot to row slot/5 and column slot%5, and
     * the tile pixel size is derived from one fifth of the view.
     */
    private final TileSlotState[]          slotStates    = new TileSlotState[TerrainTileGrid.MAX_TILES];
    private final Map<Long, CachedTileAsset>  deliveredAssets;
    private final BufferedImageTileCache     imageCache;
    /**
     * Both collect passes stop at pendingBatch.length, so no more than 25 entries are queued per
     * tick, even when the fetch budget is 48 or 72.
     */
    private final TileFetchEntry[] pendingBatch = new TileFetchEntry[TerrainTileGrid.MAX_TILES];
    private       int              pendingCount  = 0;

    // Cached per-tick render parameters — updated in layoutAndCollect()
    private int   currentTilePx    = 128;

    // Viewer screen position for visibility culling. MIN_VALUE means not yet
    // known, in which case no tile is culled.
    private int viewCanvasLeft = Integer.MIN_VALUE;
    private int viewCanvasTop  = Integer.MIN_VALUE;

    // In-flight dedup. Tile content keys currently being fetched on the background thread.
    // Prevents two concurrent renders for the same tile content key.
    private final Set<Long> inFlightTileKeys = ConcurrentHashMap.newKeySet();

    private int    nextSweepRow    = 0;
    private long   lastSweepMs     = 0L;
    private long   burstUntilMs;
    private static final long SWEEP_INTERVAL_ACTIVE_MS = 75L;
    private static final long SWEEP_INTERVAL_IDLE_MS  = 1_000L;
    private volatile boolean idleSweep = false;
    private long              sweepIntervalMs = SWEEP_INTERVAL_ACTIVE_MS;

    /** Sink for enqueuing UI update ops. */
    private final Consumer<Consumer<UICommandBuilder>> uiOpSink;

    // ── Nested types ──────────────────────────────────────────────────────────

    static final class CachedTileAsset {
        final String path;
        final int    signature;
        CachedTileAsset(String path, int signature) {
            this.path = path; this.signature = signature;
        }
    }

    static final class TileFetchEntry {
        final int     slotIndex;
        final int     tileX;
        final int     tileZ;
        final long    contentKey;
        final boolean antiAlias;
        final long    passVersion;
        final int     lastSig;
        final int     tilePx;
        final boolean sweep;
        TileFetchEntry(int slotIndex, TerrainTileGrid.Tile t, int lastSig, boolean aa, long passVersion, int tilePx, boolean sweep) {
            this.slotIndex   = slotIndex;
            this.tileX      = t.tileX; this.tileZ = t.tileZ;
            this.contentKey = t.contentKey;
            this.antiAlias  = aa;
            this.passVersion = passVersion;
            this.lastSig     = lastSig;
            this.tilePx      = tilePx;
            this.sweep       = sweep;
        }
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public TileManager(@Nonnull PlayerRef ownerRef, @Nonnull MinimapConfig config,
                       int blockSize, int displaySize, int blocksPerSide,
                       int cacheSize, int overscanBlocks,
                       Consumer<Consumer<UICommandBuilder>> uiOpSink) {
        this.ownerRef       = ownerRef;
        this.config         = config;
        this.blockSize      = blockSize;
        this.displaySize    = displaySize;
        this.blocksPerSide  = blocksPerSide;
        this.overscanBlocks = overscanBlocks;
        this.uiOpSink       = uiOpSink;

        this.burstUntilMs = System.currentTimeMillis() + INITIAL_LOAD_BURST_MS;
        // The image cache holds at least 32 entries, whatever cacheSize is passed.
        this.imageCache = new BufferedImageTileCache(Math.max(32, cacheSize));

        // The access-ordered LinkedHashMap (third argument true) makes every get refresh an
        // entry's recency. Past 300 entries, the least recently used content key is evicted. The
        // synchronized wrapper is needed because a get also changes the map's order.
        this.deliveredAssets =
                Collections.synchronizedMap(new LinkedHashMap<Long, CachedTileAsset>(64, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Long, CachedTileAsset> eldest) {
                        return size() > MAX_CACHED_TILE_ASSETS;
                    }
                });

        for (int i = 0; i < slotStates.length; i++) slotStates[i] = new TileSlotState();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Compute grid layout + collect dirty tiles. Synchronous — populates pendingBatch[].
     * Also updates currentTilePx.
     * Does NOT dispatch tiles.
     *
     * @return active tile count
     */
    public int layoutAndCollect(int gridOriginX, int gridOriginZ, boolean terrainDirty,
                                 World world, UICommandBuilder b, long tilePassVersion,
                                 int canvasLeft, int canvasTop) {
        // Update viewer screen position for bounding-box culling.
        this.viewCanvasLeft = canvasLeft;
        this.viewCanvasTop  = canvasTop;

        int viewBlocks = blocksPerSide + overscanBlocks * 2;
        // Example: blocksPerSide 100, overscan 10 and blockSize 4 give viewBlocks 120 and 120*4/5
        // = 96 px per tile. The value is then clamped to between 1 and the configured resolution
        // cap.
        int displayTilePx = viewBlocks * blockSize / 5;
        currentTilePx = Math.min(config.getTileResolutionCap(), Math.max(1, displayTilePx));

        // The origin shifts back by the overscan, so the extra blocks are split evenly between
        // both sides.
        int active = tileGrid.layout(gridOriginX - overscanBlocks, gridOriginZ - overscanBlocks,
                viewBlocks, viewBlocks, blockSize);

        long now     = System.currentTimeMillis();
        int  fetchBudget = computeFetchBudget(now, terrainDirty);
        // The slow 1 s interval applies only while idle with clean terrain. Dirty terrain always
        // sweeps at 75 ms.
        sweepIntervalMs = idleSweep && !terrainDirty ? SWEEP_INTERVAL_IDLE_MS : SWEEP_INTERVAL_ACTIVE_MS;
        boolean doSweep = (now - lastSweepMs) >= sweepIntervalMs;
        // lastSweepMs only moves when a sweep runs, so the interval is measured from the last real
        // sweep.
        if (doSweep) lastSweepMs = now;

        pendingCount = collectDirtyTiles(active, now, fetchBudget, doSweep, tilePassVersion);
        return active;
    }

    /**
     * Apply tile slots that already have cached assets for their new content key.
     * Only visible slots whose content key changed are updated.
     *
     * @return number of slots updated (skips slots already showing the correct asset)
     */
    public int applyCachedTiles(UICommandBuilder b, int activeCount) {
        int updates = 0;
        for (int ti = 0; ti < activeCount; ti++) {
            TerrainTileGrid.Tile tile  = tileGrid.tile(ti);
            TileSlotState ts = slotStates[ti];
            // Hidden slots are left alone, and so are slots already showing this content key.
            if (!ts.visible || ts.contentKey == tile.contentKey) continue;
            // Deferred: only apply if we have a cached asset for the NEW content key.
            // For first-visit, cache misses here; dispatchAsync handles the fetch.
            CachedTileAsset cached = deliveredAssets.get(tile.contentKey);
            if (cached == null || cached.path == null || cached.path.isBlank()) continue;
            b.set(tileId(ti) + ".AssetPath", cached.path);
            b.set(tileId(ti) + ".Visible", true);
            ts.assetPath   = cached.path;
            ts.signature   = cached.signature;
            ts.contentKey  = tile.contentKey;
            // The local slot state is updated as soon as the command is added to b, not when the
            // client applies it.
            tile.markDelivered(tile.contentKey, cached.signature, cached.path, "");
            updates++;
        }
        return updates;
    }

    /**
     * Hide slots beyond the active tile count. Caller must have b bound to the canvas target.
     * @return number of slots hidden
     */
    public int hideUnusedSlots(UICommandBuilder b, int activeCount) {
        int hidden = 0;
        for (int i = activeCount; i < slotStates.length; i++) {
            // Only slots currently marked visible get a hide command, so repeated calls send
            // nothing new.
            if (slotStates[i].visible) {
                b.set(tileId(i) + ".Visible", false);
                slotStates[i].visible = false;
                // The slot forgets the key it last queued, so pass 1 fetches its tile again when the
                // slot is used again, even for the same content key.
                slotStates[i].sigContentKey = 0L;
                hidden++;
            }
        }
        return hidden;
    }

    /**
     * Dispatch collected tiles on the background executor. The background task
     * renders and encodes the PNG, publishes it through AssetPublisher, and then
     * enqueues a UI op through uiOpSink that applies the slot.
     */
    public void dispatchAsync(World world, long tilePassVersion, Consumer<Throwable> onError) {
        if (world == null) return;
        if (pendingCount == 0) return;
        WorldMapManager mgr = world.getWorldMapManager();
        if (mgr == null) return;

        // This snapshot takes just the entries collected this tick. The next layout call refills
        // pendingBatch in place.
        final TileFetchEntry[] batch = Arrays.copyOf(pendingBatch, pendingCount);

        for (final TileFetchEntry e : batch) {
            // All entries from one collect share the same pass version, so the first mismatch
            // means the rest of the batch is stale too.
            if (e.passVersion != tilePassVersion) break;
            // Set.add returns false when the key is already being fetched, so the tile is skipped
            // rather than rendered twice.
            if (!inFlightTileKeys.add(e.contentKey)) continue;

            boolean submitted = MinimapEncoder.tryExecute(() -> {
                try {
                    if (e.passVersion != tilePassVersion) return;
                    int sig = MinimapRenderer.tileSignature(mgr, e.tileX, e.tileZ);
                    // Sweep re-fetch: skip if the source is unchanged
                    if (e.sweep && sig == e.lastSig && sig != 0) return;

                    // ── Render PNG on background thread ───────────
                    byte[] png = MinimapRenderer.renderTileAt(mgr, e.tileX, e.tileZ, e.tilePx, imageCache, e.antiAlias);
                    if (png == null || png.length == 0) return;
                    if (e.passVersion != tilePassVersion) return;

                    // Publish on the background thread.
                    String hash = AssetPublisher.hashOf(png);
                    String path = AssetPaths.tile(ownerRef.getUuid(), hash);
                    AssetPublisher.deliver(ownerRef, path, png, hash);

                    // The slot is applied from the UI op queue, not from this thread. applySlot
                    // itself enqueues the actual UI commands.
                    uiOpSink.accept(b -> applySlot(e.slotIndex, e.contentKey, sig, path));
                } catch (Exception ex) {
                    onError.accept(ex);
                } finally {
                    // Releasing the key in finally means early returns and exceptions never leave
                    // a tile permanently marked in flight.
                    inFlightTileKeys.remove(e.contentKey);
                }
            });
            // A rejected submit never runs the finally block, so the key is released here and the
            // tile can be retried next tick.
            if (!submitted) inFlightTileKeys.remove(e.contentKey);
        }
    }

    public void reset() {
        tileGrid.invalidateAll();
        for (TileSlotState ts : slotStates) ts.reset();
        deliveredAssets.clear();
        imageCache.clear();
        inFlightTileKeys.clear();
        pendingCount    = 0;
        nextSweepRow    = 0;
        lastSweepMs     = 0L;
        idleSweep       = false;
        sweepIntervalMs = SWEEP_INTERVAL_ACTIVE_MS;
        // The fetch burst restarts so the grid refills quickly after a reset.
        burstUntilMs    = System.currentTimeMillis() + INITIAL_LOAD_BURST_MS;
    }

    /** Number of tiles in the active grid. */
    public int activeTileCount() { return tileGrid.activeCount(); }

    /** Switch to idle sweep mode (1 s interval unless terrain is dirty). */
    public void setIdleSweep(boolean idle) { idleSweep = idle; }

    /** UI element ID for a tile slot (e.g. #TileR0C0). */
    public static String tileId(int slot) {
        // Example: slot 7 gives #TileR1C2.
        return "#TileR" + (slot / 5) + "C" + (slot % 5);
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private int computeFetchBudget(long now, boolean terrainDirty) {
        // The burst window is 6000 ms from construction or reset. Example timings after reset:
        // 1000 ms gives 72 fetches, 3000 ms gives 48, and 7000 ms gives 24.
        if (now >= burstUntilMs) return MAX_FETCHES_PER_TICK;
        long burstStart = burstUntilMs - INITIAL_LOAD_BURST_MS;
        // The hot phase covers the first 1800 ms and is clamped so it never outlasts the burst.
        boolean hotBurst = now < Math.min(burstUntilMs, burstStart + INITIAL_HOT_BURST_MS);
        int budget = hotBurst ? MAX_FETCHES_HOT_BURST : MAX_FETCHES_BURST;
        // Dirty terrain lifts the budget to at least 48, but only inside the burst window. After
        // it, the first check already returned 24.
        return terrainDirty ? Math.max(budget, MAX_FETCHES_BURST) : budget;
    }

    /**
     * Collect tiles needing dispatch into pendingBatch[]. Two passes:
     * new/changed content keys get full priority; sweep slots fill leftover budget.
     */
    private int collectDirtyTiles(int active, long now, int budget, boolean doSweep, long passVersion) {
        int count = 0;

        // Pass 1: new / changed tiles
        for (int i = 0; i < active && count < budget && count < pendingBatch.length; i++) {
            TerrainTileGrid.Tile t  = tileGrid.tile(i);
            TileSlotState ts = slotStates[i];
            // Skip fetching for tiles currently off-screen.
            if (!tileNearView(t)) continue;
            // sigContentKey records the content key last queued, while contentKey records the one
            // last displayed. A visible slot still waiting on its new key is queued again.
            boolean contentChanged = ts.sigContentKey != t.contentKey;
            boolean unresolved = ts.visible && ts.contentKey != t.contentKey;
            if (contentChanged || unresolved) {
                ts.sigCacheTime  = now;
                ts.sigContentKey = t.contentKey;
                // Pass 1 entries are not sweeps, so the background task renders them without
                // comparing signatures.
                pendingBatch[count++] = new TileFetchEntry(i, t, ts.signature, false, passVersion, currentTilePx, false);
            }
        }

        // Pass 2: sweep — retry tiles whose cached signature is older than sweepIntervalMs.
        // Signatures are recomputed on the background executor and only repainted
        // when they changed.
        int[] rowRange = computeSweepRowRange(active);
        for (int i = 0; i < active && count < budget && count < pendingBatch.length; i++) {
            TerrainTileGrid.Tile t  = tileGrid.tile(i);
            TileSlotState ts = slotStates[i];
            if (!tileNearView(t)) continue;
            // A content key that changed since it was last queued belongs to pass 1. It lands here
            // only once the budget cut pass 1 short.
            if (ts.sigContentKey != t.contentKey) continue; // pass 1 handles
            if (ts.visible && ts.contentKey != t.contentKey) continue;
            // The retry age uses the current sweep interval, so idle mode slows per-tile retries
            // as well.
            boolean periodicRetry = (now - ts.sigCacheTime) >= sweepIntervalMs;
            // Also run one row per sweep
            boolean inSweepRow  = doSweep && rowRange != null
                    && t.tileZ == rowRange[0] + (nextSweepRow % rowRange[1]);
            if (!periodicRetry && !inSweepRow) continue;
            ts.sigCacheTime  = now;
            ts.sigContentKey = t.contentKey;
            pendingBatch[count++] = new TileFetchEntry(i, t, ts.signature, false, passVersion, currentTilePx, true);
        }

        // Wrapping by the current row count keeps the cursor valid when the grid height changes.
        if (doSweep && rowRange != null) nextSweepRow = (nextSweepRow + 1) % rowRange[1];
        return count;
    }

    /**
     * Visibility check for dispatch priority. A tile counts as near the view if it
     * overlaps the display area extended by a margin on each side.
     */
    private boolean tileNearView(TerrainTileGrid.Tile t) {
        // Viewer position not yet known: fail open so no tile is culled.
        if (viewCanvasLeft == Integer.MIN_VALUE) return true;
        // Only the left coordinate is tested against the MIN_VALUE sentinel. Both coordinates are
        // set together in layoutAndCollect.
        int onLeft = viewCanvasLeft + t.dstLeft;
        int onTop  = viewCanvasTop  + t.dstTop;
        // Margin: at least 48 px or half a tile, so edge-overlap tiles stay in
        // the dispatch set.
        int marginX = Math.max(48, t.dstWidth  / 2);
        int marginY = Math.max(48, t.dstHeight / 2);
        boolean xOverlap = onLeft < displaySize + marginX && (onLeft + t.dstWidth) > -marginX;
        boolean yOverlap = onTop  < displaySize + marginY && (onTop  + t.dstHeight) > -marginY;
        return xOverlap && yOverlap;
    }

    /** Returns [firstTileZ, rowCount] for the active tile grid, or null if empty. */
    private int[] computeSweepRowRange(int active) {
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < active; i++) {
            int tz = tileGrid.tile(i).tileZ;
            minZ = Math.min(minZ, tz);
            maxZ = Math.max(maxZ, tz);
        }
        int rows = maxZ - minZ + 1;
        return rows > 0 ? new int[]{minZ, rows} : null;
    }

    /**
     * Apply a delivered tile to a slot.
     *
     * Called from the uiOpSink closure enqueued by the background render task.
     * The tile may have moved between enqueue and here, so stale applies are dropped:
     *   (a) slot index still in range
     *   (b) tile still active with the content key that was rendered
     */
    private void applySlot(int slot, long contentKey, int signature, String path) {
        if (slot < 0 || slot >= slotStates.length) return;
        TerrainTileGrid.Tile t = tileGrid.tile(slot);
        // Guard: slot must still be the same tile we rendered
        if (!t.active || t.contentKey != contentKey) return;

        TileSlotState state  = slotStates[slot];
        // The same asset is already on screen, so only the grid's delivery record is updated and
        // no UI op is sent.
        if (Objects.equals(state.assetPath, path) && state.signature == signature && state.visible) {
            t.markDelivered(contentKey, signature, path, "");
            return;
        }
        // The starting values MIN_VALUE and -1 never match a real layout, so the first apply
        // always sends an anchor.
        boolean needsAnchor = state.uiLeft != t.dstLeft
                || state.uiTop != t.dstTop
                || state.uiWidth != t.dstWidth
                || state.uiHeight != t.dstHeight;

        // Update local slot state before enqueuing the UI ops.
        state.assetPath   = path;
        state.signature   = signature;
        state.contentKey  = contentKey;
        state.visible     = true;
        state.uiLeft   = t.dstLeft;
        state.uiTop    = t.dstTop;
        state.uiWidth  = t.dstWidth;
        state.uiHeight = t.dstHeight;
        t.markDelivered(contentKey, signature, path, "");
        // Recording the asset by content key lets applyCachedTiles reuse it when this content
        // returns to any slot.
        deliveredAssets.put(contentKey, new CachedTileAsset(path, signature));

        // Enqueue UI ops via callback.
        uiOpSink.accept(b -> {
            b.set(tileId(slot) + ".AssetPath", path);
            b.set(tileId(slot) + ".Visible", true);
            if (needsAnchor) {
                Anchor a = new Anchor();
                a.setLeft(Value.of(t.dstLeft));
                a.setTop(Value.of(t.dstTop));
                a.setWidth(Value.of(t.dstWidth));
                a.setHeight(Value.of(t.dstHeight));
                b.setObject(tileId(slot) + ".Anchor", a);
            }
        });
    }

    static final class TileSlotState {
        long    contentKey    = 0L;
        int     signature     = 0;
        String  assetPath     = "";
        int uiLeft = Integer.MIN_VALUE;
        int uiTop  = Integer.MIN_VALUE;
        int uiWidth  = -1;
        int uiHeight = -1;
        boolean visible       = false;
        // Per-slot sweep/retry state
        long    sigCacheTime  = 0L;
        long    sigContentKey = 0L;
        /**
         * This must match the field initialisers, so a reset slot again forces a fresh asset and
         * anchor.
         */
        void reset() {
            contentKey    = 0L;
            signature     = 0;
            assetPath     = "";
            uiLeft = Integer.MIN_VALUE; uiTop = Integer.MIN_VALUE;
            uiWidth = -1; uiHeight = -1;
            visible       = false;
            sigCacheTime  = 0L;
            sigContentKey = 0L;
        }
    }
}
