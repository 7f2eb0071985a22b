package com.Calredor.plugin.ui;

import com.Calredor.plugin.MinimapPlugin;
import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.enumeration.WaypointType;
import com.Calredor.plugin.external.MinimapMobLayerApi;
import com.Calredor.plugin.external.MinimapPlayerLayerApi;
import com.Calredor.plugin.render.AssetPaths;
import com.Calredor.plugin.render.AssetPublisher;
import com.Calredor.plugin.render.BufferedImageTileCache;
import com.Calredor.plugin.render.EnemyIconResolver;
import com.Calredor.plugin.render.MinimapEncoder;
import com.Calredor.plugin.render.MinimapRenderer;
import com.Calredor.plugin.render.TerrainTileGrid;
import com.Calredor.plugin.scanner.MinimapScanner;
import com.Calredor.plugin.scanner.WorldCollector;
import com.Calredor.plugin.scanner.minimap.WaypointDisplay;
import com.Calredor.plugin.session.PlayerTracker;
import com.Calredor.plugin.ui.logic.ColorUtils;
import com.Calredor.plugin.ui.logic.FrameOverlayManager;
import com.Calredor.plugin.ui.logic.MinimapDiagnostics;
import com.Calredor.plugin.ui.logic.MinimapHudLayout;
import com.Calredor.plugin.ui.logic.MinimapUiBuilder;
import com.Calredor.plugin.ui.logic.OverlayManager;
import com.Calredor.plugin.ui.logic.PointerManager;
import com.Calredor.plugin.ui.logic.TileManager;
import com.Calredor.plugin.ui.logic.WailaManager;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.metrics.metric.HistoricMetric;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import org.joml.Vector3d;

/**
 * Per-player minimap HUD. Terrain is drawn as a 5x5 grid of tile images on a
 * canvas that is shifted under a mask as the player moves. {@code tick()} runs
 * on a per-session single-thread scheduler; tile encoding, overlay rendering
 * and frame recoloring happen in {@link TileManager}, {@link OverlayManager}
 * and {@link FrameOverlayManager}, which feed UI ops back through a queue
 * drained each tick. Enemy dots, waypoint markers, clock, coordinates,
 * pointer, night tint and WAILA are updated here.
 */
public class MinimapHud extends CustomUIHud {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * All clocks format in UTC, so the game-time Instant is shown as its own wall time,
     * independent of the server's zone.
     */
    private static final DateTimeFormatter TIME_24H = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("UTC"));
    private static final DateTimeFormatter TIME_12H = DateTimeFormatter.ofPattern("hh:mm").withZone(ZoneId.of("UTC"));
    private static final DateTimeFormatter AMPM_FMT = DateTimeFormatter.ofPattern("a").withZone(ZoneId.of("UTC"));
    /**
     * Orders enemies by x, then z, so the same set of enemies always maps to the same #ED index
     * between ticks.
     */
    private static final Comparator<float[]> ENEMY_SORT = (first, second) -> first[0] != second[0] ?
            Float.compare(first[0], second[0]) : Float.compare(first[1], second[1]);
    private static final long POINTER_INTERVAL = 50L;
    private static final long TIME_INTERVAL = 1000L;
    private static final long WAILA_INTERVAL = 100L;
    private static final double TELEPORT_THRESH_SQ = 10000.0;
    private static final int IDLE_THRESHOLD = 5;
    private static final int IDLE_SCAN_MULTIPLIER = 5;
    /** Consecutive tick failures before the HUD halts. */
    private static final int MAX_FAILURES = 10;
    /** Lower bound for the number of queued UI ops drained on a single tick. */
    private static final int MAX_UI_OPS_PER_TICK = 4;
    private static final int FACE_FALLBACK_DOT_SIZE = 6;
    private static final List<float[]> NO_ENEMIES = Collections.emptyList();
    // Enemy markers
    // When enemy-face icons are on, the colored dot is not drawn under each
    // icon. A small fallback dot is used only when an entity's icon is
    // unknown or still rendering.
    private volatile int lastEnemyDotHash = Integer.MIN_VALUE;
    private int lastShownEnemyDots = 0;
    private String enemyDotPath, enemyDotKey;
    private String enemyFallbackDotPath, enemyFallbackDotColor;
    // iconId -> ringed icon path; "" = resolution failed (negative-cached).
    private final ConcurrentHashMap<Integer, String> ringedIconPaths = new ConcurrentHashMap<>();
    private final Set<Integer> ringedIconInFlight = ConcurrentHashMap.newKeySet();
    private volatile String ringedIconKey;
    // "typeName|ARGB" -> identity-tinted marker path; "" = colorization failed.
    private final ConcurrentHashMap<String, String> tintedMarkerPaths = new ConcurrentHashMap<>();
    // Day/night tint
    // The darkness is bucketed into NIGHT_LEVELS levels; each level's tint
    // PNG is rendered once, cached, and swapped in via AssetPath, so a
    // level change only costs the path string.
    private static final int NIGHT_LEVELS = 8;
    private int lastNightLevel = Integer.MIN_VALUE;
    /**
     * Sized NIGHT_LEVELS + 1 so that levels 0..8 can index it directly. Level 0 is never filled,
     * because it only hides the tint.
     */
    private final String[] nightTintPaths = new String[NIGHT_LEVELS + 1];
    private final MinimapPlugin plugin;
    private final PlayerRef ownerRef;
    /** Static label used in diagnostics logs (pre-rendered once). */
    private final String diagnosticsLabel;
    private MinimapConfig config;
    private final MinimapDiagnostics diagnostics;
    private final TileManager tileManager;
    private final OverlayManager overlayManager;
    private final PointerManager pointerManager;
    private final WailaManager wailaManager;
    private final FrameOverlayManager frameManager;
    private final MinimapScanner scanner;
    private final WorldCollector worldCollector = new WorldCollector();
    private final int blockSize;
    private final int blocksPerSide;
    private final int totalBlocks;
    private final int displaySize;
    private final MinimapHudLayout hudLayout;
    /**
     * UI ops recorded by the managers from background threads. The
     * {@link #tick} worker drains this into its {@link UICommandBuilder}
     * on every tick.
     */
    private final ConcurrentLinkedQueue<Consumer<UICommandBuilder>> pendingUiOps = new ConcurrentLinkedQueue<>();
    private int gridOriginX = Integer.MIN_VALUE, gridOriginZ = Integer.MIN_VALUE;
    private UUID lastWorldUuid;
    private double lastPlayerX, lastPlayerZ;
    private int lastMapOffsetX = Integer.MIN_VALUE, lastMapOffsetY = Integer.MIN_VALUE;
    private long lastPointerTick;
    private long lastScan, lastTime;
    private long lastWailaScan = 0L;
    // Idle-scan backoff
    // After IDLE_THRESHOLD consecutive ticks with no terrain change and no
    // overlay change, the periodic entity scan interval is multiplied so
    // stationary players don't keep walking the entity store. Crossing a
    // tile or teleporting resets the streak.
    private int consecutiveIdleTicks = 0;
    private String lastTimeStr = "", lastCoordsStr = "", lastAmpmStr = "";
    private volatile boolean isInitialized = false, fatalError = false, isVisible = true;
    private volatile boolean debugTimings = false;
    /** Re-entrancy guard: prevents tick()-vs-tick() overlap when a worker thread is slow. */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);
    /**
     * Monotonic tile pass version, bumped on teleport, world change and
     * forced updates. Tile work is dispatched with the current value.
     */
    private final AtomicLong tilePassVersion = new AtomicLong();
    /** Consecutive tick failures since the last success (or session start). */
    private int consecutiveFailures = 0;
    private int lastWaypointHash = Integer.MIN_VALUE;
    private final ScheduledExecutorService sessionExecutor;
    private volatile ScheduledFuture<?> tickFuture;

    public MinimapHud(@Nonnull PlayerRef ownerRef, MinimapPlugin plugin, MinimapConfig config) {
        super(ownerRef, "minimap_hud");
        this.plugin = plugin;
        this.ownerRef = ownerRef;
        this.config = config;
        this.blockSize = config.getBlockSize();
        this.blocksPerSide = config.getBlocksPerSide();
        this.totalBlocks = config.getTotalBlocks();
        this.displaySize = config.getDisplaySize();
        // Drop assets left by a prior session for this player
        // before we start publishing paths.
        if (ownerRef.getUuid() != null) AssetPublisher.clearForPlayer(ownerRef.getUuid());
        // Build and deliver the HUD layout before any UI is appended.
        MinimapHudLayout layout = MinimapHudLayout.create(ownerRef, config.getMinimapPosition(),
            displaySize, blocksPerSide, blockSize, config.getPointerSize(),
            config.getMaskRadius(), config.getMarginTop(), config.getMarginBottom(),
            config.getMarginLeft(), config.getMarginRight(),
            config.getHudTextColor(), config.getHudTextSize(),
            config.getCompassBackground(), config.getCompassBackgroundShape(),
            config.getCompassBackgroundColor(), config.getCompassOffset(), config.getTimePosition());
        // The layout is delivered in the constructor, before build() appends its path.
        layout.deliver(ownerRef);
        this.hudLayout = layout;
        Consumer<Throwable> onError = e -> logAsyncError("async", e);
        // Managers push their UI ops into the pending queue.
        Consumer<Consumer<UICommandBuilder>> uiSink = pendingUiOps::add;
        this.diagnostics = new MinimapDiagnostics();
        // The update rate is clamped to at least 50 ms, matching startTick. For example, 200 ms
        // gives a target of 5 fps, and 20 ms is treated as 50 ms, or 20 fps.
        this.diagnostics.setTargetFps(1000.0 / Math.max(50, config.getUpdateRateMs()));
        this.diagnostics.setWorldCollector(worldCollector);
        this.scanner = new MinimapScanner();
        this.tileManager = new TileManager(ownerRef, config,
            blockSize * config.getTileZoom(), displaySize, blocksPerSide,
            config.getCacheSize(), /*overscanBlocks*/0, uiSink);
        this.overlayManager = new OverlayManager(ownerRef, config,
            displaySize, blocksPerSide, blockSize, /*overscanBlocks*/0, uiSink, onError);
        this.pointerManager = new PointerManager(ownerRef, config,
            displaySize, onError);
        // The overlay follows the player's separate WAILA config, not the minimap config.
        MinimapConfig wailaConfig = plugin.getWailaConfig(ownerRef);
        this.wailaManager = new WailaManager(wailaConfig, uiSink);
        wailaManager.refreshConfig(wailaConfig);
        this.frameManager = new FrameOverlayManager(ownerRef, config,
            displaySize, uiSink, onError);
        // Kick off pointer + frame rendering in the background before the
        // HUD is built.
        pointerManager.kickoffRender();
        frameManager.kickoffRender();
        // Log label: "<username> (<uuid-prefix>)", also used to name the
        // per-session daemon thread.
        String shortId = ownerRef.getUuid() != null
            ? ownerRef.getUuid().toString().substring(0, 8) : "unknown";
        this.diagnosticsLabel = ownerRef.getUsername() + " (" + shortId + ")";
        // The session thread is a daemon so it never keeps the JVM alive. It is named with the
        // first 8 characters of the player UUID.
        this.sessionExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "minimap-session-" + shortId);
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    protected void build(@Nonnull UICommandBuilder b) {
        b.append(hudLayout.uiAppendPath());
        // The freshly appended layout has no canvas anchor yet. Forgetting the last offset makes
        // the next tick send one.
        lastMapOffsetX = lastMapOffsetY = Integer.MIN_VALUE;
        b.set("#MinimapRoot.Visible", isVisible);
        b.set("#CoordinatesDisplay.Visible", showCoordinatesEffective());
        b.set("#TimeLabel.Visible", config.getShowTime());
        b.set("#AMPMLabel.Visible", config.getShowTime() && !config.getUse24HourTime());
        MinimapUiBuilder.setCompassVisibility(b,
            config.getShowCompass(),
            config.getCompassBackground());
        // WAILA section is appended unconditionally.
        b.append("Hud/waila.ui");
        MinimapUiBuilder.buildFrameAnchor(b, displaySize);
        // Set before the pointer re-render, so pointer ops queued by its callback are drained by
        // ticks that are no longer skipped.
        isInitialized = true;
        // Re-render pointer + frame now that the HUD elements exist.
        pointerManager.kickoffRender(this::queueImmediatePointerShow);
        frameManager.kickoffRender();
        // Push the current pointer frame in this build if it is already available.
        if (config.getShowPointer() && pointerManager.isReady()) {
            // Zero movement deltas are used because there is no previous position at build time.
            int frame = pointerManager.computeFrame(ownerRef, 0, 0, System.currentTimeMillis());
            if (frame >= 0) {
                String path = pointerManager.getFramePath(frame);
                if (path != null) {
                    b.set("#PointerImage.AssetPath", path);
                    b.set("#PointerImage.Visible", true);
                    pointerManager.setLastFrameIdx(frame);
                    lastPointerTick = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Pre-dispatches the 5x5 tile grid around the player and optionally starts an entity scan, so
     * the first tick already has tiles and enemies. Does nothing without a world or after a fatal
     * error.
     */
    public void prewarmTiles(PlayerRef r, World w) {
        if (w == null || fatalError) return;
        Vector3d p = PlayerTracker.getPosition(r);
        double cx = p.x, cz = p.z;
        // Each tile spans 128 blocks (4 chunks).
        int tileBlocks = TerrainTileGrid.TILE_BLOCKS;
        int centerTX = (int) Math.floor(cx / tileBlocks);
        int centerTZ = (int) Math.floor(cz / tileBlocks);
        int gx = (centerTX * tileBlocks) - (blocksPerSide / 2);
        int gz = (centerTZ * tileBlocks) - (blocksPerSide / 2);
        // Setting the grid origin here means the first tick sees no movement unless the player
        // crossed a tile since prewarm. That lets the first tick scan.
        gridOriginX = gx;
        gridOriginZ = gz;
        // Snapshot the pass version before the dispatch.
        long passVer = tilePassVersion.get();
        // Ops written into this builder are never sent. Only the slot layout and the dispatch it
        // triggers take effect here.
        UICommandBuilder dummy = new UICommandBuilder();
        // Pre-warm runs outside tick() so the canvas offset is not yet
        // computed. Mirror the tick-loop formula to lay slots correctly.
        int tilePx = Math.max(1, (blocksPerSide * blockSize * config.getTileZoom()) / 5);
        double ppb = tilePx / (double) tileBlocks;
        double ox = cx - centerTX * (double) tileBlocks;
        double oz = cz - centerTZ * (double) tileBlocks;
        // Same formula as tick(), so prewarmed slots line up with the first real anchor.
        // lastMapOffsetX/Y are left untouched, so that first tick still sends the canvas anchor.
        int canvasLeft = (int) Math.round((displaySize / 2.0) - 2 * tilePx - ox * ppb);
        int canvasTop  = (int) Math.round((displaySize / 2.0) - 2 * tilePx - oz * ppb);
        tileManager.layoutAndCollect(gx, gz, /*terrainDirty*/true, w, dummy, passVer, canvasLeft, canvasTop);
        tileManager.dispatchAsync(w, passVer, e -> logAsyncError("prewarm-tile", e));
        // Entity scan so the first tick has enemy positions to draw.
        if (config.getShowEnemies()) {
            // Visible radius in blocks plus a 16-block margin.
            double visibleRadius = displaySize / (2.0 * ppb) + 16;
            boolean submitted = worldCollector.collect(r, w, new long[0], 0,
                /*needEntities*/ true, /*needWaila*/ false,
                /*needWaypoints*/ false, /*entityScanRange*/ visibleRadius,
                this::processCollectedSnapshot);
            if (submitted) lastScan = System.currentTimeMillis();
        }
    }

    /**
     * One HUD frame. It returns immediately before build(), while hidden, after a fatal error, or
     * while another tick holds isUpdating. Drawing is not queued; a skipped tick is simply lost.
     */
    public void tick(PlayerRef ref, World world) {
        if (!isInitialized || !isVisible || fatalError) return;
        // Skip-on-contention: if a previous tick is still running, drop this
        // tick rather than block.
        if (!isUpdating.compareAndSet(false, true)) return;
        long tickStart = System.nanoTime();
        try {
            Vector3d pos = PlayerTracker.getPosition(ref);
            double cx = pos.x, cz = pos.z;
            double dx = cx - lastPlayerX, dz = cz - lastPlayerZ;
            long now = System.currentTimeMillis();
            diagnostics.beginTick(now);
            sampleServerTick(world);
            UUID wid = ref.getWorldUuid();
            // The world change is handled before the grid compare. It resets gridOriginX/Z to
            // MIN_VALUE, so this same tick sees moved == true and re-lays every slot. The first
            // world seen only records its id.
            if (wid != null && !wid.equals(lastWorldUuid)) {
                if (lastWorldUuid != null) handleWorldChange();
                lastWorldUuid = wid;
            }
            // Each tile spans 128 blocks (4 chunks).
            int tileBlocks = TerrainTileGrid.TILE_BLOCKS;
            int centerTX = (int) Math.floor(cx / tileBlocks);
            int centerTZ = (int) Math.floor(cz / tileBlocks);
            int gx = (centerTX * tileBlocks) - (blocksPerSide / 2);
            int gz = (centerTZ * tileBlocks) - (blocksPerSide / 2);
            boolean moved = gx != gridOriginX || gz != gridOriginZ;
            // A jump of more than 100 blocks (squared distance 10000) since the last successful
            // tick counts as a teleport. lastPlayerX/Z start at 0, so a first tick more than 100
            // blocks from the origin also takes this path.
            if ((dx * dx + dz * dz) > TELEPORT_THRESH_SQ) { handleTeleport(); moved = true; }
            if (moved) { gridOriginX = gx; gridOriginZ = gz; }
            UICommandBuilder b = new UICommandBuilder();
            // All HUD updates of this tick go into one builder and at most
            // one update(...) call.
            int updates = 0;
            // Map canvas offset. The canvas is 5x5 tiles of tilePx each;
            // ppb (= tilePx/tileBlocks) converts the player's block offset
            // within the centre tile to canvas pixels, and the canvas is
            // shifted so that point lands at the display centre.
            int tilePx = Math.max(1, (blocksPerSide * blockSize * config.getTileZoom()) / 5);
            double ppb = tilePx / (double) tileBlocks;
            double ox = cx - centerTX * (double) tileBlocks;
            double oz = cz - centerTZ * (double) tileBlocks;
            // Worked example: tilePx 51 gives ppb 51/128 = 0.398. With displaySize 256 and a
            // player at x = 200 (centre tile 1, ox 72), canvasLeft is round(128 - 102 - 28.7) =
            // -3.
            int canvasLeft = (int) Math.round((displaySize / 2.0) - 2 * tilePx - ox * ppb);
            int canvasTop  = (int) Math.round((displaySize / 2.0) - 2 * tilePx - oz * ppb);
            if (canvasLeft != lastMapOffsetX || canvasTop != lastMapOffsetY) {
                lastMapOffsetX = canvasLeft; lastMapOffsetY = canvasTop;
                Anchor a = new Anchor();
                a.setLeft(Value.of(canvasLeft)); a.setTop(Value.of(canvasTop));
                a.setWidth(Value.of(5 * tilePx)); a.setHeight(Value.of(5 * tilePx));
                b.setObject("#TileCanvas.Anchor", a); updates++;
            }
            // Idle-scan backoff: after IDLE_THRESHOLD idle ticks the scan
            // interval is multiplied until something changes again.
            long scanInterval = config.getScanIntervalMs();
            // Example: a 500 ms scan interval becomes 2500 ms once 5 idle ticks have accumulated.
            // Any active tick drops it straight back to 500 ms.
            long effectiveScan = consecutiveIdleTicks >= IDLE_THRESHOLD
                ? scanInterval * IDLE_SCAN_MULTIPLIER
                : scanInterval;
            // Scans never run on a tick that crosses into a new tile or teleports. lastScan
            // advances only when a scan is actually due.
            boolean needScan = !moved && now - lastScan >= effectiveScan;
            boolean needEntities = needScan && config.getShowEnemies();
            boolean needWaypoints = needScan && config.getShowWaypoints();
            if (needScan) lastScan = now;
            // Sample external layer sources fresh each tick.
            List<MinimapMobLayerApi.MobDot> mobs = MinimapMobLayerApi.collect(ref);
            List<MinimapPlayerLayerApi.PlayerDot> players = MinimapPlayerLayerApi.collect(ref);
            // Snapshot enemy positions once, sorted by x then z.
            List<float[]> enemySnapshot = snapshotEnemies(pos);
            boolean overlayChanged = overlayManager.updateState(
                NO_ENEMIES, mobs, players, ppb);
            // Tile composition: layout slots + dispatch to background pool.
            boolean terrainDirty = moved;
            tileManager.setIdleSweep(consecutiveIdleTicks >= IDLE_THRESHOLD);
            long phaseStart = System.nanoTime();
            int active = tileManager.layoutAndCollect(
                gridOriginX, gridOriginZ, terrainDirty, world, b,
                tilePassVersion.get(), canvasLeft, canvasTop);
            // Apply cached tiles for active slots + hide everything else.
            updates += tileManager.applyCachedTiles(b, active);
            updates += tileManager.hideUnusedSlots(b, active);
            double layoutMs = nsToMs(System.nanoTime() - phaseStart);
            // Enemies are drawn as separate markers, so the overlay gets none;
            // external mobs/players still go through the overlay renderer.
            phaseStart = System.nanoTime();
            updates += overlayManager.maybeRequestRender(
                cx, cz, ppb, overlayChanged, NO_ENEMIES, mobs, players, b);
            double overlayMs = nsToMs(System.nanoTime() - phaseStart);
            phaseStart = System.nanoTime();
            // Enemy markers are refreshed against the player's current
            // position every tick, not only when the terrain grid moves;
            // the hash inside skips the '.Set's when nothing changed.
            int enemyDotUpdates = updateEnemyDots(b, pos, ppb, enemySnapshot);
            updates += enemyDotUpdates;
            updates += updateWaypoints(b, pos, ppb);
            double enemyMs = nsToMs(System.nanoTime() - phaseStart);
            // Idle tracking: a tick is active if the terrain or overlay
            // changed, enemies are enabled but none are known, or enemy
            // markers were re-emitted.
            boolean enemiesAbsent = config.getShowEnemies() && enemySnapshot.isEmpty();
            if (terrainDirty || overlayChanged || enemiesAbsent || enemyDotUpdates > 0) {
                consecutiveIdleTicks = 0;
            } else {
                consecutiveIdleTicks++;
            }
            // Dispatch tile encode to the background worker.
            tileManager.dispatchAsync(world, tilePassVersion.get(),
                e -> logAsyncError("tile-encode", e));
            // Pointer frame update, throttled to POINTER_INTERVAL.
            if (config.getShowPointer() && pointerManager.isReady()
                    && now - lastPointerTick >= POINTER_INTERVAL) {
                int frame = pointerManager.computeFrame(ref, dx, dz, now);
                if (frame >= 0 && frame != pointerManager.getLastFrameIdx()) {
                    String path = pointerManager.getFramePath(frame);
                    if (path != null) {
                        b.set("#PointerImage.AssetPath", path);
                        b.set("#PointerImage.Visible", true);
                        pointerManager.setLastFrameIdx(frame);
                        updates++;
                    }
                    // lastPointerTick advances only when the frame index changes. While the frame
                    // is unchanged, computeFrame runs on every tick.
                    lastPointerTick = now;
                }
            }
            if (now - lastTime >= TIME_INTERVAL) {
                updateTimeCoords(b, world, pos);
                // Day/night tint re-evaluated once a second; only a level
                // change costs an AssetPath update.
                updates += updateNightTint(b, world);
                updates++;
                lastTime = now;
            }
            // WAILA scan at most every WAILA_INTERVAL ms, skipped on ticks
            // that cross into a new tile.
            boolean needWaila = wailaManager.isEnabled() && !moved
                && now - lastWailaScan >= WAILA_INTERVAL;
            // lastWailaScan only moves when a scan is due, matching the entity scan throttle.
            if (needWaila) lastWailaScan = now;
            if (needEntities || needWaila || needWaypoints) {
                double visibleRadius = displaySize / (2.0 * ppb) + 16;
                worldCollector.collect(ref, world, new long[0], 0,
                    needEntities, needWaila, needWaypoints, visibleRadius,
                    this::processCollectedSnapshot);
            }
            // Drain UI ops produced by background workers since the last
            // tick, capped per tick.
            int maxUiOps = Math.min(12,
                Math.max(MAX_UI_OPS_PER_TICK, config.getUpdateRateMs() / 100));
            int pendingBeforeDrain = pendingUiOps.size();
            int drained = 0;
            phaseStart = System.nanoTime();
            Consumer<UICommandBuilder> op;
            // Drain cap is updateRateMs/100, clamped to 4..12. For example, 250 ms gives 4, 800 ms
            // gives 8 and 2000 ms gives 12. Ops left over stay queued in order for the next tick.
            while (drained < maxUiOps && (op = pendingUiOps.poll()) != null) {
                op.accept(b);
                drained++;
                updates++;
            }
            double drainMs = nsToMs(System.nanoTime() - phaseStart);
            boolean opsCapped = drained >= maxUiOps && !pendingUiOps.isEmpty();
            // Skip the update when nothing was queued this tick.
            double tickMs = nsToMs(System.nanoTime() - tickStart);
            long t0 = System.nanoTime();
            // update(...) is sent at most once per tick, and only when some step counted a change.
            // Ops drained from the queue always count.
            if (updates > 0) update(false, b);
            double uiMs = nsToMs(System.nanoTime() - t0);
            diagnostics.finishTick(now, tickMs, uiMs, moved, terrainDirty, overlayChanged,
                updates, drained, 0,
                MinimapEncoder.queueDepth(), pendingUiOps.size(),
                MinimapEncoder.droppedTasks(), layoutMs, overlayMs, enemyMs, drainMs,
                opsCapped, pendingBeforeDrain);
            // The diagnostics decide whether a line is due; the plugin
            // decides whether this player's diagnostics are logged.
            diagnostics.maybeLog(now, diagnosticsLabel, plugin.shouldLogDiagnosticsFor(ownerRef.getUuid()));
            // The last position is stored only on success. After failed ticks, the next dx/dz span
            // from the last good tick, so failures can add up into a teleport.
            lastPlayerX = cx; lastPlayerZ = cz;
            consecutiveFailures = 0; // Reset on success
        } catch (Exception e) {
            // Only consecutive failures count, because any successful tick resets the counter.
            // After MAX_FAILURES (10) the HUD stops ticking until forceUpdate clears fatalError.
            consecutiveFailures++;
            LOGGER.atWarning().withCause(e).log(
                "Minimap tick failure #%d for %s",
                consecutiveFailures, ownerRef.getUuid());
            // Record the failure in diagnostics as well.
            diagnostics.recordError(System.currentTimeMillis(),
                MinimapEncoder.queueDepth(), pendingUiOps.size(),
                MinimapEncoder.droppedTasks());
            if (consecutiveFailures >= MAX_FAILURES) {
                fatalError = true;
                LOGGER.atSevere().log("Minimap HUD halted after %d failures.", MAX_FAILURES);
            }
        } finally {
            // Single release point for the tick re-entrancy guard.
            isUpdating.set(false);
        }
    }

    public void setVisible(boolean v) {
        // Repeating the same value sends nothing. Before build(), only the flag is stored, and
        // build() applies it.
        if (isVisible == v) return;
        isVisible = v;
        if (!isInitialized) return;
        UICommandBuilder b = new UICommandBuilder(); b.set("#MinimapRoot.Visible", v); update(false, b);
    }

    public void setDebugTimings(boolean v) {
        this.debugTimings = v;
    }

    public void refreshWithConfig(MinimapConfig c) {
        this.config = c;
        if (!isInitialized) return;
        UICommandBuilder b = new UICommandBuilder();
        b.set("#CoordinatesDisplay.Visible", c.getShowCoordinates() && !plugin.isCoordinatesGloballyDisabled());
        b.set("#TimeLabel.Visible", c.getShowTime());
        b.set("#AMPMLabel.Visible", c.getShowTime() && !c.getUse24HourTime());
        MinimapUiBuilder.setCompassVisibility(b,
            c.getShowCompass(), c.getCompassBackground());
        // Only hide the pointer here; showing it is left to the tick.
        if (!c.getShowPointer()) {
            b.set("#PointerImage.Visible", false);
        }
        if (!c.getShowWaypoints()) {
            b.clear("#MapMarkerOverlay");
            lastWaypointHash = Integer.MIN_VALUE;
        }
        // Forget the cached level so toggling the option (or changing the
        // tint colour/strength) re-emits immediately instead of waiting
        // for the next time-of-day bucket boundary.
        if (!c.getShowDayNightTint()) b.set("#NightTint.Visible", false);
        // The tint cache is dropped even when the tint stays on, because the colour or strength
        // may have changed.
        Arrays.fill(nightTintPaths, null);
        lastNightLevel = Integer.MIN_VALUE;
        lastTime = 0L; // Force a time pass next tick
        update(false, b);
        pointerManager.kickoffRender(this::queueImmediatePointerShow);
        frameManager.kickoffRender();
        wailaManager.refreshConfig(plugin.getWailaConfig(ownerRef));
    }

    public void refreshWailaConfig(MinimapConfig wc) {
        wailaManager.refreshConfig(wc);
    }

    public void setWailaEnabled(boolean v) {
        wailaManager.setEnabled(v);
        // The display is cleared whenever WAILA is switched after the HUD exists, so switching it
        // off hides the overlay.
        if (isInitialized) wailaManager.clearDisplay();
    }

    public boolean isWailaEnabled() {
        return wailaManager.isEnabled();
    }

    public PlayerRef getOwnerRef() {
        return ownerRef;
    }

    /** The config the HUD was built with or last refreshed with. */
    public MinimapConfig getConfig() {
        return config;
    }

    // Scheduler lifecycle
    private volatile long lastTickLoopErrorLogMs = 0L;
    /**
     * Start the periodic tick on the per-session sessionExecutor. Cancels any
     * prior tick. Each run resolves the owner's current {@link World}; call
     * {@link #stopTick()} on teardown.
     */
    public void startTick(int periodMs) {
        stopTick();
        // Fixed delay: each run starts the period after the previous one ended, so a slow tick
        // postpones the next one instead of stacking. The period is at least 50 ms and the first
        // run is immediate.
        tickFuture = sessionExecutor.scheduleWithFixedDelay(() -> {
            try {
                UUID wid = ownerRef.getWorldUuid();
                if (wid == null) return;
                World w = Universe.get().getWorld(wid);
                if (w == null) return;
                tick(ownerRef, w);
            } catch (Throwable t) {
                // Never let scheduleWithFixedDelay cancel this session's tick
                // over a single bad iteration -- log (throttled) and continue.
                long now = System.currentTimeMillis();
                // Loop errors are logged at most once every 5 s per session so a persistent
                // failure can't flood the log.
                if (now - lastTickLoopErrorLogMs >= 5000L) {
                    lastTickLoopErrorLogMs = now;
                    LOGGER.atWarning().withCause(t).log(
                        "Minimap tick loop error for %s", ownerRef.getUuid());
                }
            }
        }, 0, Math.max(50, periodMs), TimeUnit.MILLISECONDS);
    }

    public void stopTick() {
        ScheduledFuture<?> f = tickFuture;
        // cancel(false) lets a tick already running finish. A new future from startTick may
        // therefore start after it completes.
        if (f != null) { f.cancel(false); tickFuture = null; }
    }

    public void shutdownExecutor() {
        stopTick();
        // Teardown only. After shutdownNow, startTick and requestReload throw
        // RejectedExecutionException, because the executor no longer accepts tasks.
        sessionExecutor.shutdownNow();
    }

    /** Schedule a full reload on the per-session sessionExecutor. */
    public void requestReload() {
        // The reload runs on the same single session thread as tick(), so it never interleaves
        // with a scheduled tick.
        sessionExecutor.execute(() -> {
            try {
                UUID wid = ownerRef.getWorldUuid();
                if (wid == null) return;
                World w = Universe.get().getWorld(wid);
                if (w != null) reloadTerrain(ownerRef, w);
            } catch (Throwable t) {
                logAsyncError("reload", t);
            }
        });
    }

    public void reloadTerrain(PlayerRef ref, World world) {
        if (world == null) return;
        try {
            Vector3d pos = PlayerTracker.getPosition(ref);
            int tileBlocks = TerrainTileGrid.TILE_BLOCKS;
            int chunksPerTile = TerrainTileGrid.CHUNKS_PER_TILE;
            int centerTX = (int) Math.floor(pos.x / tileBlocks);
            int centerTZ = (int) Math.floor(pos.z / tileBlocks);
            // The chunk keys cover the whole 5x5 tile grid, two tiles either side of the centre at
            // 4 chunks per tile. That is a 20x20 block of 400 chunks; centre tile 3 starts at
            // chunk 4.
            int baseCX = (centerTX - 2) * chunksPerTile;
            int baseCZ = (centerTZ - 2) * chunksPerTile;
            int span = 5 * chunksPerTile;
            LongOpenHashSet keys = new LongOpenHashSet(span * span);
            for (int dz = 0; dz < span; dz++) for (int dx = 0; dx < span; dx++) keys.add(BufferedImageTileCache.key(baseCX + dx, baseCZ + dz));
            WorldMapManager mgr = world.getWorldMapManager();
            if (mgr != null) {
                long[] keyArr = keys.toLongArray();
                // Chunk images are cleared and re-requested on the world's own thread. keyArr is
                // copied first for the re-request loop.
                world.execute(() -> {
                    try {
                        mgr.clearImagesInChunks(keys);
                        // Re-request the cleared chunk images.
                        for (long k : keyArr) mgr.getImageAsync(k);
                    } catch (Throwable t) { logAsyncError("reload-chunks", t); }
                });
            }
        } catch (Exception e) { logAsyncError("reload-terrain", e); }
        // Runs whether or not the chunk clear succeeded, and without waiting for the world thread
        // to process it.
        forceUpdate(ref, world);
    }

    public void forceUpdate(PlayerRef r, World w) {
        // Resetting gridOriginX alone makes the next grid compare see movement. Clearing
        // fatalError and the failure count lets a halted HUD run again.
        fatalError = false; consecutiveIdleTicks = 0; consecutiveFailures = 0; lastMapOffsetY = lastMapOffsetX = gridOriginX = Integer.MIN_VALUE;
        lastWaypointHash = Integer.MIN_VALUE;
        lastNightLevel = Integer.MIN_VALUE; lastTime = lastScan = 0L;
        // Force every in-flight encode task to drop its result.
        tilePassVersion.incrementAndGet();
        // The pass version is bumped before the managers reset, so encodes already in flight are
        // treated as stale and not applied to the fresh state.
        worldCollector.reset(); tileManager.reset(); overlayManager.reset();
        pointerManager.reset(); wailaManager.reset();
        // Flush diagnostics so a recovery run logs fresh counters.
        diagnostics.resetWindow(System.currentTimeMillis());
        frameManager.kickoffRender();
        pointerManager.kickoffRender(this::queueImmediatePointerShow);
        // Runs tick() on the caller's thread. If a scheduled tick holds isUpdating, this forced
        // tick is skipped and the next scheduled one picks up the reset state.
        tick(r, w);
    }

    /**
     * Queue the pointer's current frame onto {@code pendingUiOps} so it is
     * shown on the next drain. Used after pointer re-renders at HUD build,
     * config refresh and forceUpdate.
     */
    private void queueImmediatePointerShow() {
        if (!config.getShowPointer()) return;
        // The frame and the setting are read again when the op is drained, not only when it is
        // queued, so it reflects the pointer state at the next tick.
        pendingUiOps.add(b -> {
            if (!config.getShowPointer()) return;
            int frame = pointerManager.computeFrame(ownerRef, 0, 0, System.currentTimeMillis());
            if (frame < 0) return;
            String path = pointerManager.getFramePath(frame);
            if (path == null) return;
            b.set("#PointerImage.AssetPath", path);
            b.set("#PointerImage.Visible", true);
            pointerManager.setLastFrameIdx(frame);
            lastPointerTick = System.currentTimeMillis();
        });
    }

    /**
     * Unlike a world change, a teleport keeps the collector, waypoint and enemy hashes and the
     * night level. Only the terrain, overlay and pointer state is rebuilt.
     */
    private void handleTeleport() {
        scanner.reset();
        tilePassVersion.incrementAndGet();
        tileManager.reset(); overlayManager.reset(); pointerManager.reset();
    }

    private void handleWorldChange() {
        scanner.reset();
        tilePassVersion.incrementAndGet();
        worldCollector.reset(); tileManager.reset();
        overlayManager.reset(); pointerManager.reset();
        // Clear grid-origin and offset state so the next frame re-layouts
        // every slot against the new world.
        gridOriginZ = gridOriginX = lastMapOffsetY = lastMapOffsetX = Integer.MIN_VALUE;
        lastWaypointHash = Integer.MIN_VALUE;
        lastEnemyDotHash = Integer.MIN_VALUE; lastShownEnemyDots = 0;
        lastNightLevel = Integer.MIN_VALUE;
        // Force a time pass and a scan on the new world's first tick.
        lastTime = lastScan = 0L;
        consecutiveIdleTicks = 0;
    }

    // Snapshot dispatch
    // Called with a WorldCollector snapshot; feeds enemies, waypoints and
    // the WAILA look target into their scanners.
    private void processCollectedSnapshot(WorldCollector.Snapshot s) {
        scanner.processEnemiesFromSharedData(s.entityX, s.entityZ, s.entityRoles, s.entityCount);
        scanner.processWaypointsFromRaw(s.waypointRaw);
        if (s.hasLookDir)
            wailaManager.getScanner().resolveFromSharedData(s, target -> wailaManager.applyResult(target, b -> update(false, b)));
    }

    // Enemy markers
    /** Fixed render-state order so the paint loop can diff index-wise. */
    private List<float[]> snapshotEnemies(Vector3d pos) {
        if (!config.getShowEnemies()) return Collections.emptyList();
        List<float[]> src = scanner.getEnemyPositions();
        if (src == null || src.isEmpty()) return Collections.emptyList();
        // The scanner's list is copied, never sorted in place. Each tick sorts its own snapshot.
        List<float[]> copy = new ArrayList<>(src.size());
        for (float[] p : src) {
            if (p == null || p.length < 2) continue;
            // Only enemies within the player's enemy range (horizontal distance) are kept.
            if ((p[0] - pos.x) * (p[0] - pos.x) + (p[1] - pos.z) * (p[1] - pos.z) > config.getEnemyRangeSq()) continue;
            // Each entry is padded to four floats, with missing fields set to 0. Entries with
            // fewer than two values have no position and are dropped.
            copy.add(new float[] {p[0], p[1], p.length >= 3 ? p[2] : 0f, p.length >= 4 ? p[3] : 0f});
        }
        // With a stable order, an unchanged enemy set reproduces the same hash and the same #ED
        // indices.
        copy.sort(ENEMY_SORT);
        return copy;
    }

    private static String enemyDotId(int i) { return "#ED" + i; }

    /** Paints the enemy markers; returns 1 if '.Set's were emitted. */
    private int updateEnemyDots(UICommandBuilder b, Vector3d pos, double ppb, List<float[]> enemies) {
        if (!config.getShowEnemies()) {
            // Toggled Off: hide & forget. Idempotent on repeat ticks.
            if (lastShownEnemyDots == 0) return 0;
            for (int i = 0; i < lastShownEnemyDots; i++) b.set(enemyDotId(i) + ".Visible", false);
            lastShownEnemyDots = 0;
            lastEnemyDotHash = Integer.MIN_VALUE;
            return 1;
        }
        // Dot size is at least 2 px. With face icons, markers are at least 12 px: dot 4 gives 12,
        // dot 8 gives 16.
        int dotSize = Math.max(2, config.getEnemyDotSize());
        boolean faces = config.getEnemyFaceIcons();
        // With face icons on, the ringed icon is the primary marker; the
        // colored dot survives only as the fallback until the icon lands.
        int markerSize = faces ? Math.max(12, dotSize * 2) : dotSize;
        // At most 48 markers are drawn. Enemies past that limit in sort order are not shown.
        int shown = Math.min(enemies.size(), MinimapHudLayout.MAX_ENEMY_DOTS);
        // Hash of the player position, marker look and every shown marker's
        // pixel offset; an unchanged hash skips the re-emit.
        int h = Objects.hash((int) pos.x, (int) pos.z,
            markerSize, faces, config.getEnemyColor(), faces ? faceOutlineArgb() : 0,
            faces ? config.getEnemyFaceOutlineThickness() : 0, shown);
        for (int i = 0; i < shown; i++) {
            float[] e = enemies.get(i);
            // The hash uses rounded pixel offsets, so enemy movement under half a pixel does not
            // re-emit markers.
            h = 31 * h + Math.round((float) ((e[0] - pos.x) * ppb));
            h = 31 * h + Math.round((float) ((e[1] - pos.z) * ppb));
            // Icon id changes also rebuild the markers.
            if (faces && e.length >= 4) h = 31 * h + (int) e[3];
        }
        // Returning 0 here keeps the idle streak growing while nothing on screen changed.
        if (h == lastEnemyDotHash) return 0;
        lastEnemyDotHash = h;
        // Under face icons the plain dot path is replaced by the small
        // fallback dot, shown while an icon is missing/loading.
        String dotPath = ensureEnemyDotTexture(dotSize);
        String fallbackDotPath = faces ? ensureFallbackDotTexture() : dotPath;
        double center = displaySize / 2.0;
        for (int i = 0; i < shown; i++) {
            float[] e = enemies.get(i);
            String path;
            int sz;
            if (faces) {
                // Entities with a resolved icon get the ringed icon at full
                // marker size; the rest fall back to the small colored dot.
                path = ensureRingedIconTexture(e.length >= 4 ? (int) e[3] : 0, markerSize);
                if (path == null) {
                    path = fallbackDotPath;
                    sz = FACE_FALLBACK_DOT_SIZE;
                }
                else sz = markerSize;
            }
            else {
                path = dotPath;
                sz = markerSize;
            }
            // The anchor is offset by half the marker size so the marker's centre, not its corner,
            // sits on the enemy's position.
            int left = (int) Math.round(center + (e[0] - pos.x) * ppb - sz / 2.0);
            int top  = (int) Math.round(center + (e[1] - pos.z) * ppb - sz / 2.0);
            Anchor a = new Anchor();
            a.setLeft(Value.of(left)); a.setTop(Value.of(top));
            a.setWidth(Value.of(sz)); a.setHeight(Value.of(sz));
            b.setObject(enemyDotId(i) + ".Anchor", a);
            b.set(enemyDotId(i) + ".AssetPath", path);
            b.set(enemyDotId(i) + ".Visible", true);
        }
        // Indices that were shown last time but fall beyond the current count are hidden. Their
        // nodes stay in place for reuse.
        for (int i = shown; i < lastShownEnemyDots; i++) {
            b.set(enemyDotId(i) + ".Visible", false);
        }
        lastShownEnemyDots = shown;
        return 1;
    }

    private String ensureEnemyDotTexture(int dotSize) {
        // Cached per colour and size. A change to either renders and publishes a new dot.
        String key = config.getEnemyColor() + "|" + dotSize;
        if (key.equals(enemyDotKey) && enemyDotPath != null) return enemyDotPath;
        int argb = ColorUtils.parseHexColorArgb(config.getEnemyColor(), 0xFFFF0000);
        byte[] png = MinimapRenderer.renderDotCircle(dotSize, argb);
        String hash = AssetPublisher.hashOf(png);
        String path = AssetPaths.dot(ownerRef.getUuid(), hash);
        AssetPublisher.deliver(ownerRef, path, png, hash);
        enemyDotKey = key; enemyDotPath = path;
        return path;
    }

    /** Fallback colored dot for ticks while a face icon isn't resolved. */
    private String ensureFallbackDotTexture() {
        // The fallback dot always has FACE_FALLBACK_DOT_SIZE, so only the colour is part of its
        // cache key.
        String color = config.getEnemyColor();
        if (color.equals(enemyFallbackDotColor) && enemyFallbackDotPath != null)
            return enemyFallbackDotPath;
        int argb = ColorUtils.parseHexColorArgb(color, 0xFFFF0000);
        byte[] png = MinimapRenderer.renderDotCircle(FACE_FALLBACK_DOT_SIZE, argb);
        String hash = AssetPublisher.hashOf(png);
        String path = AssetPaths.dot(ownerRef.getUuid(), hash);
        AssetPublisher.deliver(ownerRef, path, png, hash);
        enemyFallbackDotColor = color; enemyFallbackDotPath = path;
        return path;
    }

    /** Ring color: config.getEnemyFaceOutlineColor() when the outline is on, else 0 (no ring). */
    private int faceOutlineArgb() {
        if (!config.getEnemyFaceOutline()) return 0;
        return ColorUtils.parseHexColorArgb(config.getEnemyFaceOutlineColor(), 0xFFFFFFFF);
    }

    /**
     * Ringed {@link EnemyIconResolver} icon as an AssetPath, or null while
     * the background encode is pending / the icon is unknown (caller uses
     * the colored-dot fallback for that tick). The cache is keyed by size,
     * outline color and thickness; a change of any of them drops it.
     */
    private String ensureRingedIconTexture(int iconId, int size) {
        String name = EnemyIconResolver.nameFor(iconId);
        if (name == null) {
            // Unknown icon: this entity always uses the fallback dot.
            return null;
        }
        int outlineArgb = faceOutlineArgb();
        int thickness = config.getEnemyFaceOutlineThickness();
        String key = size + "|" + outlineArgb + "|" + thickness;
        if (!key.equals(ringedIconKey)) {
            // A new size, outline colour or thickness invalidates every cached ring, including
            // failures cached as "". In-flight ids are forgotten too, so each icon is requested
            // again under the new key.
            ringedIconPaths.clear();
            ringedIconInFlight.clear();
            ringedIconKey = key;
        }
        // An empty entry means a render that failed or had no icon blob. It keeps returning null,
        // so the entity stays on the fallback dot until the ring key changes.
        String cached = ringedIconPaths.get(iconId);
        if (cached != null) return cached.isEmpty() ? null : cached;
        // add() returns false while a job for this icon is queued, so each icon id has at most one
        // render in flight per key. Until the job finishes, the caller keeps getting null and
        // draws the fallback dot.
        if (ringedIconInFlight.add(iconId)) {
            final String jobKey = key; // pin the key this job was queued for
            // jobKey pins the key that was current when the job was queued. A job that finishes
            // after a key change publishes nothing, and its id leaves the in-flight set in
            // finally.
            boolean submitted = MinimapEncoder.tryExecuteHud(() -> {
                try {
                    byte[] icon = EnemyIconResolver.blobFor(name);
                    byte[] png = icon != null
                        ? MinimapRenderer.renderOutlinedIcon(icon, size,
                            outlineArgb, thickness)
                        : null;
                    // Config changed while off-thread: drop the result,
                    // the next tick re-requests under the new key.
                    if (!jobKey.equals(ringedIconKey)) return;
                    if (png == null) {
                        ringedIconPaths.put(iconId, ""); // negative: stop retrying
                        return;
                    }
                    String hash = AssetPublisher.hashOf(png);
                    String path = AssetPaths.dot(ownerRef.getUuid(), hash);
                    AssetPublisher.deliver(ownerRef, path, png, hash);
                    ringedIconPaths.put(iconId, path);
                    // Force a marker rebuild on the next updateEnemyDots tick.
                    lastEnemyDotHash = Integer.MIN_VALUE;
                } catch (Throwable t) {
                    logAsyncError("icon-outline", t);
                    ringedIconPaths.put(iconId, ""); // negative: stop retrying a broken icon
                } finally {
                    ringedIconInFlight.remove(iconId);
                }
            });
            if (!submitted) ringedIconInFlight.remove(iconId); // retry next tick
        }
        return null;
    }

    // Waypoint markers
    private int updateWaypoints(UICommandBuilder b, Vector3d pos, double ppb) {
        if (!config.getShowWaypoints()) {
            if (lastWaypointHash != Integer.MIN_VALUE) {
                b.clear("#MapMarkerOverlay");
                lastWaypointHash = Integer.MIN_VALUE;
                return 1;
            }
            return 0;
        }
        List<WaypointDisplay> list = scanner.getWaypoints();
        int contentHash = 0;
        for (WaypointDisplay w : list) {
            // Per-waypoint hashes are summed, so the result does not depend on list order.
            // Positions are rounded to whole blocks.
            contentHash += Objects.hash(w.type(), Math.round(w.worldX()), Math.round(w.worldZ()), w.getIcon(), w.tintArgb());
        }
        // Player position enters as whole blocks (truncated), so the markers are rebuilt each time
        // the player crosses a block boundary.
        int currentHash = Objects.hash(contentHash, (int) pos.x, (int) pos.z, config.getWaypointMarkerSize());
        if (currentHash == lastWaypointHash) return 0;
        lastWaypointHash = currentHash;
        b.clear("#MapMarkerOverlay");
        if (list.isEmpty()) return 1;
        list.forEach(w -> w.recalcDist(pos.x, pos.y, pos.z));
        // The list is sorted nearest first, and at most 8 markers are drawn, so the 8 closest
        // waypoints win.
        list.sort(Comparator.comparingDouble(WaypointDisplay::getDist));
        StringBuilder sb = new StringBuilder();
        double center = displaySize / 2.0;
        int markerPadding = 8, sz = config.getWaypointMarkerSize() ;
        for (int i = 0; i < Math.min(list.size(), 8); i++) {
            WaypointDisplay wp = list.get(i);
            double wdx = wp.worldX() - pos.x, wdz = wp.worldZ() - pos.z;
            double uiDx = wdx * ppb, uiDz = wdz * ppb;
            double distPx = Math.sqrt(uiDx * uiDx + uiDz * uiDz);
            // Mirror the mask's actual boundary -- rect+arc for mask<100,
            // exact circle for mask>=100 -- so the marker pins at the
            // visible edge.
            double borderR = shapeBorderRadius(uiDx, uiDz, displaySize, config.getMaskRadius());
            double finalX, finalZ;
            if (distPx <= borderR) { finalX = center + uiDx; finalZ = center + uiDz; }
            else { double s = (borderR - markerPadding) / distPx; finalX = center + uiDx * s; finalZ = center + uiDz * s; }
            // The cast truncates toward zero, so a negative half-size offset can shift a marker by
            // up to one pixel compared with rounding.
            int left = (int) (finalX - sz / 2.0), top = (int) (finalZ - sz / 2.0);
            // Tinted marker texture when the waypoint has a tint, else the
            // type's plain texture.
            String tinted = wp.tintArgb() != 0 ? ensureTintedMarkerTexture(wp.type(), wp.tintArgb()) : null;
            if (tinted != null) {
                sb.append("AssetImage #WP").append(i)
                    .append(" { Anchor: (Left: ").append(left).append(", Top: ").append(top)
                    .append(", Width: ").append(sz).append(", Height: ").append(sz)
                    .append("); Visible: true; AssetPath: \"")
                    .append(sanitizeUiPath(tinted)).append("\"; } ");
            } else {
                sb.append("Panel #WP").append(i)
                    .append(" { Anchor: (Left: ").append(left).append(", Top: ").append(top)
                    .append(", Width: ").append(sz).append(", Height: ").append(sz)
                    .append("); Visible: true; Background: PatchStyle(TexturePath: \"")
                    // Keep only asset-path chars so the path can't break
                    // out of the quoted string.
                    .append(sanitizeUiPath(wp.type().getTexturePath())).append("\"); } ");
            }
        }
        b.appendInline("#MapMarkerOverlay", sb.toString());
        return 1;
    }

    /**
     * Keeps only characters valid in an asset path ([A-Za-z0-9_/.-]) so a
     * crafted name can't close the quoted string and inject arbitrary UI
     * properties into the waypoint marker markup.
     */
    private static String sanitizeUiPath(String path) {
        if (path == null) return "";
        return path.replaceAll("[^A-Za-z0-9_./-]", "");
    }

    /**
     * The type's texture recolored to the given tint, uploaded once and
     * cached per (type, tint). An empty entry caches a failed recolor
     * (e.g. missing resource) so the jar isn't re-read every time; the
     * caller then falls back to the plain texture.
     */
    private String ensureTintedMarkerTexture(WaypointType type, int tintArgb) {
        // Keyed by type and tint. The recolor runs on the calling thread, once per key.
        String key = type.name() + "|" + tintArgb;
        String cached = tintedMarkerPaths.get(key);
        if (cached != null) return cached.isEmpty() ? null : cached;
        String path = null;
        try {
            byte[] src;
            try (InputStream in = MinimapHud.class.getResourceAsStream(
                "/Common/UI/Custom/" + type.getTexturePath())) {
                src = in != null ? in.readAllBytes() : null;
            }
            byte[] png = src != null ? MinimapRenderer.renderTintedIcon(src, tintArgb) : null;
            if (png != null) {
                String hash = AssetPublisher.hashOf(png);
                path = AssetPaths.dot(ownerRef.getUuid(), hash);
                AssetPublisher.deliver(ownerRef, path, png, hash);
            }
        } catch (Throwable t) {
            logAsyncError("marker-tint", t);
        }
        // Failures are cached as "" as well, so a missing resource is read at most once per key.
        tintedMarkerPaths.put(key, path != null ? path : "");
        return path;
    }

    /**
     * Distance from the displaySize square centre, along (dx,dz), to the
     * mask's boundary (rect+arc for mask<100 / exact circle for
     * mask>=100). Returns half the display size on degenerate input
     * (zero direction or no boundary hit).
     */
    private static double shapeBorderRadius(double dx, double dz, int size, int maskRadius) {
        double hw = size / 2.0;
        double arcR = (maskRadius / 100.0) * hw;
        if (arcR >= hw) return hw;            // mask>=100: exact circle
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 1e-9) return hw;
        double nx = dx / dist, nz = dz / dist;
        // Worked example: size 200 and mask 50 give hw 100 and arcR 50. Straight right (1,0) hits
        // the flat edge at 100. The diagonal misses both flat edges, because |nz*tx| is 100, which
        // is more than 50. It hits the corner circle centred at (50,50): dot 70.71, disc 2500, tc
        // 120.71.
        double t = Double.MAX_VALUE;
        // Left/right edges: tip X exactly +/- hw, Z must be within
        // [-(hw-arcR), +(hw-arcR)] for the tip to lie on a flat edge.
        if (Math.abs(nx) > 1e-9) {
            double tx = hw / Math.abs(nx);
            if (Math.abs(nz * tx) <= hw - arcR + 1e-6) t = Math.min(t, tx);
        }
        // Top/bottom edges, same test with the axes swapped.
        if (Math.abs(nz) > 1e-9) {
            double tz = hw / Math.abs(nz);
            if (Math.abs(nx * tz) <= hw - arcR + 1e-6) t = Math.min(t, tz);
        }
        // Corner arc: ray vs circle of radius arcR centred at
        // (+/-(hw-arcR), +/-(hw-arcR)) in the ray's quadrant. Take the exit
        // point if it lies in the corner region.
        if (arcR > 1e-9) {
            double cx = (nx >= 0 ? 1 : -1) * (hw - arcR);
            double cz = (nz >= 0 ? 1 : -1) * (hw - arcR);
            double dot = nx * cx + nz * cz;
            double ccSq = cx * cx + cz * cz;
            double disc = dot * dot - (ccSq - arcR * arcR);
            if (disc >= 0) {
                double tc = dot + Math.sqrt(disc);
                if (tc > 0) {
                    double hx = nx * tc, hz = nz * tc;
                    if (Math.abs(hx) >= hw - arcR - 1e-6
                            && Math.abs(hz) >= hw - arcR - 1e-6)
                        t = Math.min(t, tc);
                }
            }
        }
        // No hit found: fall back to half the display size.
        return t == Double.MAX_VALUE ? hw : t;
    }

    // Misc helpers
    /**
     * Coordinates are shown only when the player's config enables them
     * and the plugin hasn't disabled them globally.
     */
    private boolean showCoordinatesEffective() {
        return config.getShowCoordinates() && !plugin.isCoordinatesGloballyDisabled();
    }

    private void updateTimeCoords(UICommandBuilder b, World w, Vector3d p) {
        Store<EntityStore> s = w.getEntityStore().getStore();
        WorldTimeResource res = s != null ? s.getResource(WorldTimeResource.getResourceType()) : null;
        Instant ti = res != null ? res.getGameTime() : null;
        if (ti != null) {
            String ts = (config.getUse24HourTime() ? TIME_24H : TIME_12H).format(ti);
            if (!ts.equals(lastTimeStr)) { b.set("#TimeLabel.Text", ts); lastTimeStr = ts; }
            if (!config.getUse24HourTime()) {
                String am = AMPM_FMT.format(ti);
                if (!am.equals(lastAmpmStr)) { b.set("#AMPMLabel.Text", am); lastAmpmStr = am; }
            }
        }
        // The int casts truncate toward zero; for example, x = -3.7 is shown as -3.
        String cs = "X: " + (int) p.x + " Y: " + (int) p.y + " Z: " + (int) p.z;
        if (!cs.equals(lastCoordsStr)) { b.set("#CoordinatesLabel.Text", cs); lastCoordsStr = cs; }
    }

    /**
     * Recompute the day/night overlay level. Returns 1 if the overlay
     * was re-emitted, else 0. Darkness comes from
     * {@link WorldTimeResource#getSunlightFactor()}; if that call fails,
     * a fixed profile over the game-time hour is used instead (full
     * daylight 06-18h, dusk/dawn ramps 18-20h + 04-06h, night otherwise).
     * The level is rounded to one of {@link #NIGHT_LEVELS} buckets so
     * the texture cache holds only a handful of PNGs.
     */
    private int updateNightTint(UICommandBuilder b, World w) {
        if (!config.getShowDayNightTint()) {
            // lastNightLevel starts at MIN_VALUE, so the first tick with the tint off still sends
            // one hide. After that, this branch does nothing.
            if (lastNightLevel != 0) {
                b.set("#NightTint.Visible", false);
                lastNightLevel = 0;
                return 1;
            }
            return 0;
        }
        Store<EntityStore> s = w.getEntityStore().getStore();
        WorldTimeResource res = s != null ? s.getResource(WorldTimeResource.getResourceType()) : null;
        if (res == null) return 0;
        double darkness;
        try {
            // Sunlight factor 1 means no darkness. The result is clamped to 0..1 before bucketing.
            darkness = Math.max(0.0, Math.min(1.0, 1.0 - res.getSunlightFactor()));
        } catch (Throwable t) {
            Instant ti = res.getGameTime();
            if (ti == null) return 0;
            // The hour comes from the seconds within the day. For example, 68400 s gives 19.0,
            // which maps to darkness 0.5.
            darkness = darknessFor((ti.getEpochSecond() % 86400L) / 3600.0);
        }
        // Example: darkness 0.3 times 8 gives 2.4, which rounds to level 2. Full night gives level
        // 8.
        int level = (int) Math.round(darkness * NIGHT_LEVELS);
        if (level == lastNightLevel) return 0;
        lastNightLevel = level;
        // Level 0 hides the tint without rendering a texture.
        if (level <= 0) {
            b.set("#NightTint.Visible", false);
            return 1;
        }
        String path = ensureNightTintTexture(level);
        b.set("#NightTint.AssetPath", path);
        b.set("#NightTint.Visible", true);
        return 1;
    }

    /** Fallback darkness profile over the hour of day. */
    private static double darknessFor(double hour) {
        if (hour >= 6 && hour < 18) return 0.0;
        if (hour >= 18 && hour < 20) return (hour - 18) / 2.0;
        if (hour >= 4 && hour < 6) return 1.0 - ((hour - 4) / 2.0);
        return 1.0;
    }

    /**
     * Pre-rendered, cached overlay texture at the given level. The colour
     * comes from {@link MinimapConfig#getNightTintColor}; the strength is
     * a percentage mapped onto a 0..255 alpha at full darkness.
     */
    private String ensureNightTintTexture(int level) {
        String cached = nightTintPaths[level];
        if (cached != null) return cached;
        // Example: strength 60 gives maxAlpha 153; level 2 of 8 then gives alpha 38.
        int maxAlpha = config.getNightTintStrength() * 255 / 100;
        int alpha = maxAlpha * level / NIGHT_LEVELS;
        // Only the RGB of the configured colour is kept; the level decides the alpha.
        int rgb = ColorUtils.parseHexColorArgb(config.getNightTintColor(), 0xFF0A1230) & 0xFFFFFF;
        byte[] png = MinimapRenderer.renderSolid(8, (alpha << 24) | rgb);
        String hash = AssetPublisher.hashOf(png);
        String path = AssetPaths.overlay(ownerRef.getUuid(), hash);
        AssetPublisher.deliver(ownerRef, path, png, hash);
        nightTintPaths[level] = path;
        return path;
    }

    /**
     * Samples the world's target TPS, tick budget and buffered tick-length
     * metrics into the diagnostics. The effective TPS is 1000 / average
     * tick ms when ticks run over budget, else the target. Failures are
     * ignored so diagnostics never disturb a tick.
     */
    private void sampleServerTick(World w) {
        try {
            int tpsTarget = w.getTps();
            double budgetMs = w.getTickStepNanos() / 1_000_000.0;
            HistoricMetric hm = w.getBufferedTickLengthMetricSet();
            double avgMs = 0.0, maxMs = 0.0;
            if (hm != null && hm.getPeriodsNanos().length > 0) {
                avgMs = hm.getAverage(0) / 1_000_000.0;
                maxMs = hm.calculateMax(0) / 1_000_000.0;
            }
            // Example: a 30 TPS target has a 33.3 ms budget. If ticks average 50 ms, the reported
            // TPS is min(30, 1000/50) = 20.
            double serverTps = (avgMs > budgetMs && avgMs > 0) ? Math.min(tpsTarget, 1000.0 / avgMs) : tpsTarget;
            diagnostics.setServerTick(tpsTarget, serverTps, budgetMs, avgMs, maxMs);
        } catch (Throwable ignored) {
            // Diagnostics metrics only; never disturb a tick.
        }
    }

    /** Logs unexpected exceptions from background and asynchronous tasks. */
    private void logAsyncError(String phase, Throwable e) {
        LOGGER.atWarning().withCause(e).log(
            "Minimap %s error for %s", phase, ownerRef.getUuid());
    }

    private static double nsToMs(long ns) { return ns / 1_000_000.0; }
}
