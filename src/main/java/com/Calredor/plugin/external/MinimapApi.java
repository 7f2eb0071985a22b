package com.Calredor.plugin.external;

import com.Calredor.plugin.MinimapPlugin;
import com.Calredor.plugin.config.MinimapConfig;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/**
 * Public API for external plugins to enable or disable Calredor's minimap
 * and WAILA HUDs for individual players at runtime, and to read or replace their configs.
 *
 * <p><b>Lifecycle:</b> {@link #get()} throws {@link IllegalStateException} if Calredor
 * has not yet loaded. Guard calls with {@link #isAvailable()} when Calredor is an
 * optional dependency.
 */
public final class MinimapApi {

    /**
     * volatile so a value written by init or destroy on one thread is seen by plugin threads
     * without locking.
     */
    private static volatile MinimapApi instance;

    /** Called by Calredor on startup — do not call from plugins. */
    public static void init(MinimapPlugin plugin) {
        // Each call replaces the previous wrapper. Callers that kept the old one keep its plugin
        // reference.
        instance = new MinimapApi(plugin);
    }

    /** Called by Calredor on shutdown — do not call from plugins. */
    public static void destroy() {
        // After this, get() throws and isAvailable() is false. References already handed out still
        // work against the old plugin.
        instance = null;
    }

    /**
     * Returns the {@link MinimapApi} singleton, or {@code null} if Calredor is not loaded.
     * Prefer {@link #get()} when Calredor is a hard dependency; use this only when
     * the caller genuinely needs to branch on availability without throwing.
     */
    public static MinimapApi getOrNull() {
        // Can turn null at any time after destroy, so read it once into a local before use.
        return instance;
    }

    /**
     * Returns {@code true} if Calredor is loaded.
     * Safe to call when Calredor is an optional dependency.
     */
    public static boolean isAvailable() {
        // The answer can be stale by the next call if destroy runs in between. get() can still
        // throw afterwards.
        return instance != null;
    }

    /**
     * Returns the {@link MinimapApi} singleton.
     *
     * @throws IllegalStateException if Calredor has not loaded yet
     */
    public static MinimapApi get() {
        // Read once into a local so a concurrent destroy between the null check and the return
        // cannot hand back null.
        MinimapApi api = instance;
        if (api == null) {
            throw new IllegalStateException(
                    "MinimapPlugin is not loaded. Check your plugin dependency order.");
        }
        return api;
    }

    /**
     * Holds no state of its own; every method below delegates to this plugin.
     */
    private final MinimapPlugin plugin;

    /**
     * Private, so init is the only way to create an instance.
     */
    private MinimapApi(MinimapPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Global state ──────────────────────────────────────────────────────────

    /**
     * Whether the server admin has the WAILA system enabled at all.
     */
    public boolean isWailaGloballyEnabled() {
        return plugin.isWailaGloballyEnabled();
    }

    // ── Minimap ───────────────────────────────────────────────────────────────

    /**
     * Returns {@code true} if the player currently has the minimap enabled.
     *
     * @param playerRef the player to query
     */
    public boolean isMinimapEnabled(PlayerRef playerRef) {
        return plugin.isMinimapEnabled(playerRef);
    }

    /**
     * Opens the minimap HUD for the player.
     *
     * @param playerRef the player to show the minimap to
     */
    public void enableMinimap(PlayerRef playerRef) {
        plugin.enableMinimap(playerRef);
    }

    /**
     * Closes the minimap HUD for the player.
     *
     * @param playerRef the player to hide the minimap from
     */
    public void disableMinimap(PlayerRef playerRef) {
        plugin.disableMinimap(playerRef);
    }

    /**
     * Convenience setter — enables or disables the minimap based on the boolean.
     *
     * @param playerRef the target player
     * @param enabled   {@code true} to show, {@code false} to hide
     */
    public void setMinimapEnabled(PlayerRef playerRef, boolean enabled) {
        // Routes through the public methods, so behaviour matches calling enable or disable
        // directly.
        if (enabled) enableMinimap(playerRef);
        else disableMinimap(playerRef);
    }

    // ── WAILA ─────────────────────────────────────────────────────────────────

    /**
     * Returns {@code true} if the player has the WAILA (block-info overlay) HUD enabled.
     *
     * @param playerRef the player to query
     */
    public boolean isWailaEnabled(PlayerRef playerRef) {
        return plugin.isWailaEnabled(playerRef);
    }

    /**
     * Opens the WAILA HUD for the player.
     *
     * @param playerRef the player to show the WAILA HUD to
     */
    public void enableWaila(PlayerRef playerRef) {
        plugin.enableWaila(playerRef);
    }

    /**
     * Closes the WAILA HUD for the player.
     *
     * @param playerRef the player to hide the WAILA HUD from
     */
    public void disableWaila(PlayerRef playerRef) {
        plugin.disableWaila(playerRef);
    }

    /**
     * Convenience setter — enables or disables the WAILA HUD based on the boolean.
     *
     * @param playerRef the target player
     * @param enabled   {@code true} to show, {@code false} to hide
     */
    public void setWailaEnabled(PlayerRef playerRef, boolean enabled) {
        if (enabled) enableWaila(playerRef);
        else disableWaila(playerRef);
    }

    // ── Config access ─────────────────────────────────────────────────────────

    /**
     * Returns the player's current {@link MinimapConfig}, which includes their waypoint list
     * and all other per-player settings.
     */
    public MinimapConfig getMinimapConfig(PlayerRef playerRef) {
        return plugin.getPlayerConfig(playerRef);
    }

    /**
     * Replace the player's config with {@code config}, applied synchronously.
     *
     * <p>Typical usage: read current config, append/remove waypoints, call this method.
     */
    public void applyMinimapConfig(PlayerRef playerRef, MinimapConfig config) {
        // This replaces the config rather than merging into it. Start from getMinimapConfig so
        // existing waypoints are kept.
        plugin.applyPlayerConfigSynchronous(playerRef, config);
    }

    /**
     * Returns the player's WAILA {@link MinimapConfig}.
     */
    public MinimapConfig getWailaConfig(PlayerRef playerRef) {
        return plugin.getWailaConfig(playerRef);
    }

    /**
     * Store a new WAILA {@link MinimapConfig} for the player and apply it.
     */
    public void applyWailaConfig(PlayerRef playerRef, MinimapConfig wailaConfig) {
        plugin.applyWailaConfig(playerRef, wailaConfig);
    }

    /**
     * Discard the player's saved config and revert to defaults.
     */
    public void resetMinimapConfig(PlayerRef playerRef) {
        plugin.resetPlayerConfig(playerRef);
    }
}
