package com.Calredor.plugin;

import com.Calredor.plugin.command.MinimapCommand;
import com.Calredor.plugin.config.GlobalConfig;
import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.config.PlayerConfigStorage;
import com.Calredor.plugin.external.MinimapApi;
import com.Calredor.plugin.external.MultipleHudHelper;
import com.Calredor.plugin.render.AssetPublisher;
import com.Calredor.plugin.render.MinimapEncoder;
import com.Calredor.plugin.session.PlayerTracker;
import com.Calredor.plugin.ui.MinimapHud;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Entry point for the Hytale minimap HUD plugin.
 *
 * <p>Creates one {@link MinimapHud} per player when they are ready, keeps the
 * per-player minimap and WAILA configs in memory backed by
 * {@link PlayerConfigStorage}, and persists state on disconnect and shutdown.</p>
 *
 * @see MinimapHud
 * @see MultipleHudHelper
 */
public class MinimapPlugin extends JavaPlugin {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Delay after player is ready before we attempt to add their HUD (ms). */
    private static final long INITIAL_HUD_DELAY_MS = 500;

    private static final long FORCE_UPDATE_DELAY_MS = 50;

    /** Delay before the HUD is recreated after a config change (ms). */
    private static final long APPLY_HUD_DELAY_MS = 250;

    /** Delay before the tick starts on a recreated HUD, also used for the join pre-warm (ms). */
    private static final long APPLY_TICK_DELAY_MS = 150;

    /** Active minimap HUD per player (source of truth for HUD management). */
    private final Map<UUID, MinimapHud> huds = new ConcurrentHashMap<>();

    /** Loaded configs per player (in-memory copy). */
    private final Map<UUID, MinimapConfig> configs = new ConcurrentHashMap<>();

    /** WAILA configs per player – isolated copy so coordinate/WAILA sessions don't clobber each other. */
    private final Map<UUID, MinimapConfig> wailaConfigs = new ConcurrentHashMap<>();

    /** Players who have explicitly disabled the minimap. */
    private final Set<UUID> disabledPlayers = ConcurrentHashMap.newKeySet();

    /** Generation counters to invalidate scheduled tasks on HUD recreate. */
    private final Map<UUID, AtomicInteger> hudGenerations = new ConcurrentHashMap<>();

    /** Helper for safely managing HUD stacking with retries. */
    private MultipleHudHelper multipleHudHelper;

    /** Persistent storage for all per-player settings. */
    private PlayerConfigStorage configStorage;

    /** Server-wide overrides loaded once at plugin start (coordinatesOff, wailaOff, etc.). */
    private GlobalConfig globalConfig;

    /** Runtime toggle for diagnostics logging; seeded from {@link GlobalConfig#isDiagnosticsEnabled()}. */
    private volatile boolean diagnosticsEnabled;

    /**
     * Target player UUID for diagnostics logging.
     * null  = log all players.
     * non-null = log only this player.
     */
    private volatile UUID diagnosticsTarget;

    /** Maximum number of 100 ms polls for the player's first snapshot before showing the HUD anyway. */
    private static final int MAX_READY_POLLS = 10;

    public MinimapPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * Plugin setup phase – called once when the plugin is enabled.
     *
     * Responsibilities:
     *   - Initialise persistent config store
     *   - Register {@link PlayerReadyEvent} / {@link PlayerDisconnectEvent} listeners
     *   - Register the /minimap command handler
     *   - Create helper for safe HUD stacking/removal
     */
    @Override
    protected void setup() {
        LOGGER.atInfo().log("MinimapPlugin v%s initialising\u00e2\u20ac\u00a6", PluginVersion.get());
        PlayerTracker.register();
        // Migration runs before GlobalConfig.load and the storage are created, so both read any
        // files just copied in.
        Path dataDir = this.getDataDirectory();
        migrateLegacyData(Paths.get("plugins", this.getClass().getSimpleName()), dataDir);
        this.globalConfig = GlobalConfig.load(dataDir);
        this.diagnosticsEnabled = globalConfig.isDiagnosticsEnabled();
        this.configStorage = new PlayerConfigStorage(dataDir);
        this.multipleHudHelper = new MultipleHudHelper(LOGGER);
        MinimapApi.init(this);

        this.getEventRegistry().registerGlobal(PlayerReadyEvent.class, this::onPlayerReady);
        this.getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, this::onPlayerDisconnect);

        MinimapCommand minimapCommand = new MinimapCommand(this);
        // A failure here is only logged. The command is still registered below.
        try {
            minimapCommand.completeRegistration();
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Failed to finalize minimap command registration");
        }
        this.getCommandRegistry().registerCommand(minimapCommand);

        if (globalConfig.isWailaGloballyEnabled()) {
            LOGGER.atInfo().log("WAILA overlay is enabled server-wide \u00e2\u20ac\u201d /minimap waila registered.");
        } else {
            LOGGER.atInfo().log("WAILA overlay is DISABLED server-wide (waila.globallyEnabled=false). "
                    + "The /minimap waila command will not be registered. "
                    + "Edit plugins/MinimapPlugin/config.properties to change this.");
        }

        LOGGER.atInfo().log("MinimapPlugin setup complete.");
    }

    /**
     * Shutdown phase – stop all HUDs and persist final state.
     *
     * @see #disabledPlayers
     * @see #configStorage
     */
    @Override
    public void shutdown() {
        LOGGER.atInfo().log("MinimapPlugin shutting down\u00e2\u20ac\u00a6");
        PlayerTracker.shutdown();
        // The configs must be saved while huds is still filled, since usernameFor reads the
        // owner's name from the HUD. Players without a HUD are saved under their UUID string.
        configs.forEach((uuid, cfg) -> configStorage.save(uuid, cfg, usernameFor(uuid)));
        configs.keySet().forEach(uuid ->
                configStorage.saveEnabled(uuid, !disabledPlayers.contains(uuid), usernameFor(uuid)));
        // Persist WAILA enabled state so it can be restored on the player's next join.
        huds.forEach((uuid, hud) ->
                configStorage.saveWailaEnabled(uuid, hud.isWailaEnabled(), usernameFor(uuid)));
        // Stop each HUD's executor before the encoder is shut down below.
        huds.values().forEach(MinimapHud::shutdownExecutor);
        // The HUDs are taken off the client only after their executors are stopped.
        huds.values().forEach(hud -> multipleHudHelper.removeHud(hud.getOwnerRef()));
        huds.clear();
        configs.clear();
        wailaConfigs.clear();
        disabledPlayers.clear();
        hudGenerations.clear();
        MinimapApi.destroy();
        // The store is closed only after every save above has been issued.
        configStorage.close();
        // Shut down the shared encoder.
        MinimapEncoder.shutdown();
        LOGGER.atInfo().log("MinimapPlugin shutdown complete.");
    }

    /**
     * Returns {@code true} if the WAILA overlay is usable server-wide.
     */
    public boolean isWailaGloballyEnabled() {
        return globalConfig.isWailaGloballyEnabled();
    }

    /**
     * Returns {@code true} if coordinate text should be hidden server-wide.
     */
    public boolean isCoordinatesGloballyDisabled() {
        return globalConfig.isCoordinatesGloballyDisabled();
    }

    // -------------------------------------------------------------------------
    // Diagnostics logging – runtime toggles
    // -------------------------------------------------------------------------

    /**
     * Returns {@code true} if diagnostics logging is currently active.
     * Seeded at startup from {@link GlobalConfig#isDiagnosticsEnabled()} and
     * changeable at runtime via {@link #setDiagnosticsAll()}.
     */
    public boolean isDiagnosticsEnabled() { return diagnosticsEnabled; }

    /**
     * Returns the UUID of the specific player being logged,
     * or {@code null} when all players are being logged.
     */
    public UUID getDiagnosticsTarget() { return diagnosticsTarget; }

    /**
     * Returns {@code true} if diagnostics for {@code playerUuid}
     * should be written to the log.  True when diagnostics is enabled AND either
     * all-players mode is active or the given player matches the target.
     */
    public boolean shouldLogDiagnosticsFor(UUID playerUuid) {
        // A null target means every player is logged, but only while diagnostics are enabled.
        return diagnosticsEnabled
                && (diagnosticsTarget == null || diagnosticsTarget.equals(playerUuid));
    }

    /**
     * Enable diagnostics logging for all players.
     */
    public void setDiagnosticsAll() {
        this.diagnosticsEnabled = true;
        this.diagnosticsTarget  = null;
        LOGGER.atInfo().log("Minimap diagnostics logging ENABLED for all players");
    }

    /**
     * Enable diagnostics logging for a single named player.
     */
    public void setDiagnosticsForPlayer(UUID playerUuid, String username) {
        this.diagnosticsEnabled = true;
        this.diagnosticsTarget  = playerUuid;
        // A UUID string is 36 characters, so the first 8 are always present.
        String shortId = playerUuid != null ? playerUuid.toString().substring(0, 8) : "????????";
        LOGGER.atInfo().log("Minimap diagnostics logging ENABLED for player %s (%s)", username, shortId);
    }

    /**
     * Disable diagnostics logging entirely.
     */
    public void setDiagnosticsOff() {
        this.diagnosticsEnabled = false;
        this.diagnosticsTarget  = null;
        LOGGER.atInfo().log("Minimap diagnostics logging DISABLED");
    }

    /**
     * Returns {@code true} if individual players are allowed to toggle their
     * own WAILA overlay ON/OFF via UI actions or commands.
     * Mirrors {@link GlobalConfig#isWailaAllowPlayerToggle()}.
     */
    public boolean isWailaPlayerToggleAllowed() {
        return globalConfig.isWailaAllowPlayerToggle();
    }

    /**
     * Loads from storage on first use and then returns the same cached object until disconnect or
     * a put replaces it.
     */
    public MinimapConfig getPlayerConfig(PlayerRef playerRef) {
        return configs.computeIfAbsent(playerRef.getUuid(),
                uuid -> configStorage.load(uuid, playerRef.getUsername()));
    }

    public void savePlayerConfig(PlayerRef playerRef, MinimapConfig config) {
        configs.put(playerRef.getUuid(), config);
        configStorage.save(playerRef.getUuid(), config, playerRef.getUsername());
    }

    /**
     * The stored config is deleted, and then applyPlayerConfigSynchronous saves the default again
     * and rebuilds the HUD.
     */
    public void resetPlayerConfig(PlayerRef playerRef) {
        configStorage.delete(playerRef.getUuid(), playerRef.getUsername());
        applyPlayerConfigSynchronous(playerRef, MinimapConfig.createDefault());
    }

    public void applyPlayerConfigSynchronous(PlayerRef playerRef, MinimapConfig config) {
        UUID uuid = playerRef.getUuid();
        configs.put(uuid, config);
        configStorage.save(uuid, config, playerRef.getUsername());

        // For a disabled player the config is only stored. enableMinimap reads it through
        // getPlayerConfig when the minimap comes back.
        if (!isMinimapEnabled(playerRef)) {
            LOGGER.atInfo().log("Saved config for disabled minimap player %s", playerRef.getUsername());
            return;
        }

        LOGGER.atInfo().log("Applying new config for player %s: %s", playerRef.getUsername(), config);

        // Each apply bumps this player's counter and the delayed tasks below keep the value they
        // were scheduled with. If the player applies twice within 250 ms, the counter goes 1 then
        // 2, the first task sees 2 ≠ 1 and returns, and only one HUD is built. Disconnect removes
        // the counter, so currentGeneration drops to 0, which no pending task (always ≥ 1) can
        // match.
        int myGeneration = hudGenerations.computeIfAbsent(uuid, k -> new AtomicInteger()).incrementAndGet();
        // Preserve the current WAILA toggle across the HUD recreate — otherwise applying
        // a minimap config would silently close a pinned WAILA overlay.
        MinimapHud oldHud = huds.get(uuid);
        // Read the WAILA state before removeHud below, because removeHud takes the HUD out of the
        // map and the state would be lost.
        boolean wailaWasEnabled = oldHud != null && oldHud.isWailaEnabled();
        // Must run before removeHud, because cancelTickTask finds the HUD through the huds map.
        cancelTickTask(uuid);
        removeHud(uuid);

        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            if (currentGeneration(uuid) != myGeneration) {
                return;
            }
            try {
                MinimapHud hud = new MinimapHud(playerRef, this, config);
                // The global gate is checked again at build time, so a WAILA state carried over
                // cannot reopen the overlay while it is disabled server-wide.
                if (wailaWasEnabled && globalConfig.isWailaGloballyEnabled()) {
                    hud.setWailaEnabled(true);
                }
                // Construction errors are caught below, leaving the player with no huds entry
                // until the next apply or rejoin.
                huds.put(uuid, hud);
                multipleHudHelper.showHudWithRetries(playerRef, hud, this);

                // The tick starts 150 ms after the show, so about 400 ms after this method was
                // called. It checks the generation again, because another apply may have come in
                // between.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    if (currentGeneration(uuid) != myGeneration) {
                        return;
                    }
                    startTickTask(playerRef, hud, config);
                }, APPLY_TICK_DELAY_MS, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                LOGGER.atSevere().withCause(ex).log(
                        "Failed to rebuild HUD for player %s", playerRef.getUsername());
            }
        }, APPLY_HUD_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public boolean isMinimapEnabled(PlayerRef playerRef) {
        return !disabledPlayers.contains(playerRef.getUuid());
    }

    /**
     * Ask the player's active HUD, if any, to reload.
     */
    public void reloadMinimap(PlayerRef playerRef) {
        MinimapHud hud = huds.get(playerRef.getUuid());
        if (hud == null) return;
        hud.requestReload();
    }

    /**
     * Re-enable the minimap for a player who previously disabled it.
     *
     * Behaviour:
     *   - Saves the toggle state to disk.
     *   - If a plugin HUD already exists (still alive), makes it visible and re-starts the tick task.
     *   - Otherwise creates a new {@link MinimapHud} and runs full initialisation
     *     (show → refresh → tick).
     *   - Ignores duplicate calls if already enabled.
     *
     * @param playerRef The player.
     * @see #initializePlayerHud
     */
    public void enableMinimap(PlayerRef playerRef) {
        // Returning early here keeps a repeated enable from creating a second HUD.
        if (isMinimapEnabled(playerRef)) {
            return;
        }
        UUID uuid = playerRef.getUuid();
        disabledPlayers.remove(uuid);
        configStorage.saveEnabled(uuid, true, playerRef.getUsername());

        MinimapHud existingHud = huds.get(uuid);

        // disableMinimap only hides the HUD and keeps it in the map, so it is reused here instead
        // of being rebuilt.
        if (existingHud != null) {
            existingHud.setVisible(true);
            MinimapConfig config = getPlayerConfig(playerRef);
            startTickTask(playerRef, existingHud, config);
            LOGGER.atInfo().log("Re-enabled minimap (existing HUD) for player %s", playerRef.getUsername());
        } else {
            MinimapConfig config = getPlayerConfig(playerRef);
            try {
                MinimapHud hud = new MinimapHud(playerRef, this, config);
                huds.put(uuid, hud);
                initializePlayerHud(playerRef, hud, config);
                LOGGER.atInfo().log("Enabled minimap (new HUD) for player %s", playerRef.getUsername());
            } catch (Exception ex) {
                LOGGER.atSevere().withCause(ex).log(
                        "Failed to create minimap for player %s", playerRef.getUsername());
            }
        }
    }

    /**
     * Disabling stops the tick and hides the HUD, but keeps the HUD object and config in memory.
     * The off state is persisted right away.
     */
    public void disableMinimap(PlayerRef playerRef) {
        if (!isMinimapEnabled(playerRef)) {
            return;
        }
        UUID uuid = playerRef.getUuid();
        disabledPlayers.add(uuid);
        configStorage.saveEnabled(uuid, false, playerRef.getUsername());
        // Bumping the counter makes a pending apply task return without building a HUD.
        hudGenerations.computeIfAbsent(uuid, k -> new AtomicInteger()).incrementAndGet();
        cancelTickTask(uuid);
        MinimapHud hud = huds.get(uuid);
        if (hud != null) {
            hud.setVisible(false);
            LOGGER.atInfo().log("Hidden minimap HUD for player %s", playerRef.getUsername());
        }
    }

    /**
     * Load or create a separate WAILA config for this player, kept apart from
     * the coordinate minimap config.
     */
    public MinimapConfig getWailaConfig(PlayerRef playerRef) {
        return wailaConfigs.computeIfAbsent(playerRef.getUuid(),
                uuid -> configStorage.loadWaila(uuid, playerRef.getUsername()));
    }

    /** Apply a new WAILA config and push it live to the running HUD. */
    public void applyWailaConfig(PlayerRef playerRef, MinimapConfig config) {
        // With no running HUD the config is only stored. refreshWailaHud then does nothing.
        wailaConfigs.put(playerRef.getUuid(), config);
        configStorage.saveWaila(playerRef.getUuid(), config, playerRef.getUsername());
        refreshWailaHud(playerRef);
    }

    /** Save WAILA config; same as {@link #applyWailaConfig}. */
    public void saveWailaConfig(PlayerRef playerRef, MinimapConfig config) {
        applyWailaConfig(playerRef, config);
    }

    /** Push the current in-memory WAILA config into the player's running HUD. */
    public void refreshWailaHud(PlayerRef playerRef) {
        MinimapHud hud = huds.get(playerRef.getUuid());
        if (hud != null) {
            // getWailaConfig reloads from storage if the in-memory copy was evicted.
            hud.refreshWailaConfig(getWailaConfig(playerRef));
        }
    }

    /** Returns {@code true} if the player's WAILA overlay is currently active. */
    public boolean isWailaEnabled(PlayerRef playerRef) {
        // Always false while the global gate is closed, so we can never report "on" for
        // a server where WAILA has been turned off.
        if (!globalConfig.isWailaGloballyEnabled()) return false;
        // The value comes from the HUD, so a player without a HUD always reads as off.
        MinimapHud hud = huds.get(playerRef.getUuid());
        return hud != null && hud.isWailaEnabled();
    }

    /** Show the WAILA UI overlay for the player and persist the preference. */
    public void enableWaila(PlayerRef playerRef) {
        // Server-wide gate: refuse to turn the overlay on if WAILA is disabled server-wide.
        if (!globalConfig.isWailaGloballyEnabled()) {
            LOGGER.atFine().log("Ignoring enableWaila() for %s \u00e2\u20ac\u201d WAILA is disabled server-wide.",
                    playerRef.getUuid());
            return;
        }
        MinimapHud hud = huds.get(playerRef.getUuid());
        if (hud == null) {
            LOGGER.atWarning().log("Cannot enable WAILA for %s \u00e2\u20ac\u201d minimap HUD not active.", playerRef.getUsername());
            return;
        }
        hud.setWailaEnabled(true);
        configStorage.saveWailaEnabled(playerRef.getUuid(), true, playerRef.getUsername());
        LOGGER.atInfo().log("WAILA enabled for player %s", playerRef.getUsername());
    }

    /** Hide the WAILA UI overlay for the player and persist the preference. */
    public void disableWaila(PlayerRef playerRef) {
        // This works without a HUD and without the global gate. The off preference is always
        // persisted.
        MinimapHud hud = huds.get(playerRef.getUuid());
        if (hud != null) {
            hud.setWailaEnabled(false);
        }
        configStorage.saveWailaEnabled(playerRef.getUuid(), false, playerRef.getUsername());
        LOGGER.atInfo().log("WAILA disabled for player %s", playerRef.getUsername());
    }

    /**
     * Handler for {@link PlayerReadyEvent}; triggered once per connection.
     *
     * Encodes the following flow:
     *   1. Extract {@link PlayerRef} from event
     *   2. Load config, WAILA config and enable flag from storage
     *   3. If minimap enabled:
     *        - Create {@link MinimapHud} instance
     *        - Schedule a tile pre-warm and, after {@link #INITIAL_HUD_DELAY_MS},
     *          {@link #initHudWhenClientReady}
     *
     * @param event The Hytale event object.
     */
    private void onPlayerReady(PlayerReadyEvent event) {
        PlayerRef playerRef = resolvePlayerRef(event);
        if (playerRef == null) return;

        UUID uuid = playerRef.getUuid();
        if (uuid == null) return;

        // A HUD left over from an earlier ready event for the same UUID is shut down and removed
        // before a new one is made.
        removeStaleHudsFor(uuid);

        // This loads from storage directly instead of using computeIfAbsent. A rejoin therefore
        // always starts from the saved copy, replacing any in-memory one.
        MinimapConfig config = configStorage.load(uuid, playerRef.getUsername());
        configs.put(uuid, config);

        // Load the separate WAILA config so its state reflects the player's most
        // recent customisation without touching the main minimap config.
        wailaConfigs.put(uuid, configStorage.loadWaila(uuid, playerRef.getUsername()));
        LOGGER.atInfo().log("Loaded config for connecting player %s: %s", playerRef.getUsername(), config);
        boolean minimapEnabled = configStorage.loadEnabled(uuid);
        // A disabled player gets no HUD object here. enableMinimap creates one later.
        if (!minimapEnabled) {
            disabledPlayers.add(uuid);
            LOGGER.atInfo().log("Player %s rejoined with minimap toggled off.", playerRef.getUsername());
            return;
        }

        disabledPlayers.remove(uuid);
        try {
            MinimapHud hud = new MinimapHud(playerRef, this, config);
            // Restore the saved WAILA ON/OFF choice, falling back to the configured default.
            // Gate the restore on the server-wide toggle so that a stale 'on' row in player
            // config can't enable the overlay when WAILA is disabled server-wide.
            if (globalConfig.isWailaGloballyEnabled()) {
                // The configured default applies only when no saved choice exists for this player.
                boolean savedWailaEnabled =
                        configStorage.loadWailaEnabled(uuid, globalConfig.isWailaDefaultEnabled());
                if (savedWailaEnabled) {
                    hud.setWailaEnabled(true);
                    LOGGER.atInfo().log("Restored WAILA=on for player %s", playerRef.getUsername());
                }
            }
            huds.put(uuid, hud);

            // Pre-warm the tile cache shortly after join, before the HUD is shown.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                prewarmHud(playerRef, hud);
            }, APPLY_TICK_DELAY_MS, TimeUnit.MILLISECONDS);

            // The pre-warm runs at 150 ms, ahead of the first show attempt at 500 ms.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                initHudWhenClientReady(playerRef, hud, config, 0);
            }, INITIAL_HUD_DELAY_MS, TimeUnit.MILLISECONDS);

        } catch (Exception ex) {
            LOGGER.atSevere().withCause(ex).log(
                    "Failed to create minimap for player %s", playerRef.getUsername());
        }
    }

    /**
     * Polls {@link PlayerTracker} every 100 ms, at most {@link #MAX_READY_POLLS} times,
     * until the player's first snapshot arrives, then calls {@link #initializePlayerHud}.
     * If no snapshot arrives in time the HUD is initialised anyway.
     */
    private void initHudWhenClientReady(PlayerRef playerRef, MinimapHud hud,
                                        MinimapConfig config, int attempt) {
        // A disconnect removes the huds entry, and a rejoin or apply replaces it, which ends the
        // polling chain.
        if (huds.get(playerRef.getUuid()) != hud) return; // player disconnected or HUD replaced

        // The first call comes 500 ms after ready. Attempts 0 to 9 each reschedule 100 ms later,
        // and attempt 10 goes ahead without a snapshot. So the HUD appears at most about 1.5 s
        // after ready.
        if (!PlayerTracker.hasSnapshot(playerRef.getUuid()) && attempt < MAX_READY_POLLS) {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                initHudWhenClientReady(playerRef, hud, config, attempt + 1);
            }, 100L, TimeUnit.MILLISECONDS);
            return;
        }

        initializePlayerHud(playerRef, hud, config);
    }

    /**
     * Returns null when the entity ref is missing or no longer valid, and onPlayerReady then
     * ignores the event.
     */
    private PlayerRef resolvePlayerRef(PlayerReadyEvent event) {
        Ref<EntityStore> entityRef = event.getPlayerRef();
        if (entityRef != null && entityRef.isValid()) {
            Store<EntityStore> store = entityRef.getStore();
            if (store == null) return null;
            return store.getComponent(entityRef, PlayerRef.getComponentType());
        }

        return null;
    }

    /**
     * Handler for {@link PlayerDisconnectEvent}.
     *
     * Encodes the following cleanup logic:
     *   - If player has an active minimap config:
     *     → Persist config to disk
     *     → Save the toggle state (enabled/disabled) and WAILA state for future rejoin
     *   - Cancel the repeating tick task
     *   - Remove from in-memory stores to avoid memory leaks
     *
     * @param event The disconnect event (contains PlayerRef).
     */
    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        UUID uuid = playerRef.getUuid();
        if (uuid == null) return;

        // Nothing is persisted when no config was loaded for this UUID, so a player whose ready
        // event never resolved writes no state.
        MinimapConfig config = configs.remove(uuid);
        // Also evict the WAILA config copy — it is only needed while the player is online.
        wailaConfigs.remove(uuid);
        if (config != null) {
            LOGGER.atInfo().log("Player %s disconnected \u00e2\u20ac\u201d saving state and cleaning up.", uuid);
            configStorage.save(uuid, config, playerRef.getUsername());
            configStorage.saveEnabled(uuid, !disabledPlayers.contains(uuid), playerRef.getUsername());
            // Persist the currently-active WAILA state so it is restored on the next join.
            MinimapHud hud = huds.get(uuid);
            if (hud != null) {
                configStorage.saveWailaEnabled(uuid, hud.isWailaEnabled(), playerRef.getUsername());
            }
        }

        // The tick is cancelled before removeHud, for the same lookup reason as in
        // applyPlayerConfigSynchronous.
        cancelTickTask(uuid);
        removeHud(uuid);
        disabledPlayers.remove(uuid);
        // Dropping the counter makes any pending apply task for this player return without
        // building a HUD.
        hudGenerations.remove(uuid);
        AssetPublisher.clearForPlayer(uuid);
        PlayerTracker.remove(uuid);
    }

    /**
     * Shows the HUD, forces a first update and starts the tick task.
     * Does nothing if the player's HUD was removed in the meantime.
     *
     * @param playerRef The player.
     * @param hud       The previously constructed plugin HUD.
     * @param config    The player's settings.
     */
    private void initializePlayerHud(PlayerRef playerRef, MinimapHud hud, MinimapConfig config) {
        try {
            // Guard against disconnect during the delay
            if (!huds.containsKey(playerRef.getUuid())) return;

            // The order is show, then an immediate update on this thread, then the repeating tick,
            // so the first frame does not wait a full tick interval.
            multipleHudHelper.showHudWithRetries(playerRef, hud, this);
            forceUpdateHud(playerRef, hud);
            startTickTask(playerRef, hud, config);
        } catch (Exception ex) {
            LOGGER.atSevere().withCause(ex).log("Failed to initialize HUD for player %s", playerRef.getUsername());
        }
    }

    /**
     * Start the HUD's repeating tick at the configured update rate,
     * clamped to at least 50 ms.
     *
     * @param playerRef The player.
     * @param hud       The HUD instance.
     * @param config    The player's settings.
     */
    private void startTickTask(PlayerRef playerRef, MinimapHud hud, MinimapConfig config) {
        // Rates below 50 ms are raised to 50. For example 0 or 20 becomes 50 ms (20 FPS), while
        // 200 ms gives 5 FPS.
        int intervalMs = Math.max(50, config.getUpdateRateMs());
        hud.startTick(intervalMs);
        LOGGER.atInfo().log("Started minimap tick for player %s at %.1f FPS",
                playerRef.getUuid(), 1000.0 / intervalMs);
    }

    private void cancelTickTask(UUID uuid) {
        MinimapHud hud = huds.get(uuid);
        if (hud != null) hud.stopTick();
    }

    /**
     * The executor is stopped before the HUD is removed from the client.
     */
    private void removeHud(UUID uuid) {
        MinimapHud hud = huds.remove(uuid);
        if (hud != null) {
            hud.shutdownExecutor();
            multipleHudHelper.removeHud(hud.getOwnerRef());
        }
    }

    private void removeStaleHudsFor(UUID uuid) {
        if (uuid == null) return;
        removeHud(uuid);
    }

    /**
     * Falls back to the UUID string when the player has no HUD or the name is null, so saves
     * always get a non-null label.
     */
    private String usernameFor(UUID uuid) {
        MinimapHud hud = huds.get(uuid);
        PlayerRef ref = hud != null ? hud.getOwnerRef() : null;
        String name = ref != null ? ref.getUsername() : null;
        return name != null ? name : String.valueOf(uuid);
    }

    /**
     * Copies files from the legacy data folder into the new data directory,
     * never overwriting files that already exist there.
     */
    private void migrateLegacyData(Path legacyDir, Path newDir) {
        try {
            if (legacyDir == null || newDir == null) {
                return;
            }
            if (Files.notExists(legacyDir)) {
                return;
            }
            // Paths are compared after absolute normalisation, so a legacy folder that is the data
            // directory is not copied into itself.
            if (legacyDir.toAbsolutePath().normalize().equals(newDir.toAbsolutePath().normalize())) {
                return;
            }
            Files.createDirectories(newDir);
            try (Stream<Path> stream = Files.walk(legacyDir)) {
                stream.filter(Files::isRegularFile)
                        .forEach(src -> {
                            try {
                                // Resolving the relative path as a string keeps the same subfolder
                                // layout under newDir, even if the two paths come from different
                                // file system providers.
                                Path dst = newDir.resolve(legacyDir.relativize(src).toString());
                                // Existing files are never replaced, so running this on every
                                // setup only fills in files that are missing.
                                if (Files.notExists(dst)) {
                                    // dst always lies inside newDir, so getParent is non-null
                                    // here.
                                    Files.createDirectories(dst.getParent());
                                    Files.copy(src, dst);
                                }
                            } catch (Exception copyError) {
                                // One file failing is logged, and the remaining files are still
                                // copied.
                                LOGGER.atWarning().withCause(copyError).log("Could not migrate legacy config file %s", src);
                            }
                        });
            }
            // This is logged whenever the legacy folder exists and the walk completes, even if no
            // file needed copying.
            LOGGER.atInfo().log("Migrated legacy minimap data from %s to %s", legacyDir, newDir);
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Legacy data migration from %s failed", legacyDir);
        }
    }

    /**
     * Trigger a pre-warm of the HUD's tile cache for the player's current world.
     *
     * <p>No-op if the HUD has been removed or the world is unavailable.
     */
    private void prewarmHud(PlayerRef playerRef, MinimapHud hud) {
        // Skipped if the player disconnected or the HUD was replaced within the 150 ms delay.
        if (huds.get(playerRef.getUuid()) != hud) return;
        UUID worldId = playerRef.getWorldUuid();
        if (worldId == null) return;
        World world = Universe.get().getWorld(worldId);
        if (world == null) return;
        hud.prewarmTiles(playerRef, world);
    }

    /**
     * Trigger an immediate HUD update on the calling thread.
     *
     * @param playerRef Player.
     * @param hud       HUD instance.
     */
    private void forceUpdateHud(PlayerRef playerRef, MinimapHud hud) {
        // With no known world the update is skipped silently, and the tick started next does the
        // first draw.
        UUID worldId = playerRef.getWorldUuid();
        if (worldId != null) {
            World world = Universe.get().getWorld(worldId);
            if (world != null) {
                hud.forceUpdate(playerRef, world);
            }
        }
    }

    /**
     * Returns 0 when no counter exists, for example after disconnect or before any apply.
     */
    private int currentGeneration(UUID uuid) {
        AtomicInteger gen = hudGenerations.get(uuid);
        return gen == null ? 0 : gen.get();
    }

    /**
     * Forcefully refreshes the minimap HUD for a player.
     * This method checks if a HUD exists and, if so, ensures the visual representation
     * matches the latest configuration settings.
     *
     * @param playerRef The player whose minimap should be refreshed.
     */
    public void refreshMinimapHud(PlayerRef playerRef) {
        MinimapHud hud = huds.get(playerRef.getUuid());
        if (hud != null) {
            // Get the latest config
            MinimapConfig newConfig = getPlayerConfig(playerRef);
            MinimapConfig oldConfig = hud.getConfig();

            // Only rebuild HUD if dimensions change (requires UI rebuild)
            boolean requiresRebuild = (oldConfig == null)
                    || oldConfig.getBlocksPerSide() != newConfig.getBlocksPerSide()
                    || oldConfig.getDisplaySize() != newConfig.getDisplaySize()
                    || oldConfig.getTileZoom() != newConfig.getTileZoom()
                    // maskRadius / worldBlocksPerDisplay also require a full rebuild.
                    || oldConfig.getMaskRadius() != newConfig.getMaskRadius()
                    || oldConfig.getWorldBlocksPerDisplay() != newConfig.getWorldBlocksPerDisplay()
                    // Position changes also require a full rebuild.
                    || oldConfig.getMinimapPosition() != newConfig.getMinimapPosition();

            // A rebuild goes through applyPlayerConfigSynchronous, which appears only after its
            // 250 ms delay. Other changes are pushed into the running HUD at once.
            if (requiresRebuild) {
                applyPlayerConfigSynchronous(playerRef, newConfig);
            } else {
                // Just re-send current values
                hud.refreshWithConfig(newConfig);
            }
        }
    }
}
