/*
 * Stores each player's minimap settings and WAILA settings as two separate Properties files in a
 * player_configs folder, converting between MinimapConfig and key/value text. Loads run on the
 * caller's thread and fall back to MinimapConfig.createDefault() when a file is missing or fails
 * to parse. Saves, flag updates and deletes are queued on one background thread, so they reach
 * disk in the order they were submitted. Full saves and the enabled-flag writers share each file:
 * a full save re-reads the file on that thread and keeps the flag a flag writer stored. close()
 * should be called last, so that queued writes finish before shutdown.
 */
package com.Calredor.plugin.config;

import com.Calredor.plugin.enumeration.MinimapPosition;
import com.Calredor.plugin.enumeration.ScanMode;
import com.Calredor.plugin.enumeration.TimePosition;
import com.Calredor.plugin.enumeration.WailaPosition;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Persists a MinimapConfig per player using Java Properties files.
 *
 * Directory layout:
 *   <configDir>/player_configs/<uuid>.properties
 *   <configDir>/player_configs/<uuid>_waila.properties
 *
 * A new (or unreadable) file always falls back to MinimapConfig.createDefault(),
 * so players joining for the first time get sensible defaults.
 */
public final class PlayerConfigStorage {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Holds the player_configs subfolder resolved in the constructor, not the directory passed in,
     * so every file path is built from this one folder.
     */
    private final Path configDir;
    // Single background daemon thread to which config file writes and deletes are submitted.
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "minimap-config-io");
        // A daemon thread does not keep the JVM alive, so queued writes can be lost at exit unless
        // close() is called to drain them.
        t.setDaemon(true);
        return t;
    });
    // ── Lifecycle ───────────────────────────────────────────────────────────────

    /**
     * Shuts down the I/O executor, waiting up to five seconds for any pending
     * file writes to complete.
     */
    public void close() {
        // After shutdown the executor rejects new tasks, and submitWrite then runs them on the
        // caller's thread instead of dropping them.
        ioExecutor.shutdown();
        try {
            // If the five seconds run out, tasks still running are not cancelled; they carry on on
            // the daemon thread, and only a warning is logged.
            if (!ioExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                LOGGER.atWarning().log("Timed out flushing minimap config writes");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that awaitTermination cleared, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** Submit a Runnable to the I/O thread, executing inline if the executor has shut down. */
    private void submitWrite(Runnable task) {
        try {
            // The executor has a single thread and runs tasks in submission order. A saveEnabled
            // queued after a save for the same player therefore always sees the file that save
            // wrote.
            ioExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            // Only reached once close() has shut the executor down. The task then does its file
            // I/O synchronously and blocks the caller until the write finishes.
            task.run();
        }
    }

    public PlayerConfigStorage(Path configDir) {
        this.configDir = configDir.resolve("player_configs");
        try {
            Files.createDirectories(this.configDir);
        } catch (IOException e) {
            // A failure here is only logged. Later writes into the missing folder then fail inside
            // writeProperties and are logged there too.
            LOGGER.atSevere().withCause(e).log("Could not create player_configs directory at %s", this.configDir);
        }
    }

    // ── Public API ──────────────────────────────────────────────────────────────

    /**
     * Load a saved config for the given player UUID.
     * If no file exists, or the file is corrupt, returns a freshly built default.
     */
    public MinimapConfig load(UUID playerUuid, String username) {
        Path file = fileFor(playerUuid);
        if (!Files.exists(file)) {
            LOGGER.atInfo().log("No saved minimap config for %s — using defaults", username);
            return MinimapConfig.createDefault();
        }
        // Reads the file directly rather than through the I/O queue, so a save still waiting on
        // that thread is not yet visible here.
        try (InputStream in = Files.newInputStream(file)) {
            Properties props = new Properties();
            props.load(in);
            // Migration rewrites the raw properties before conversion, so fromProperties reads
            // whatever keys migrateInPlace leaves; the label only tags this call as the minimap
            // file for the given user.
            MinimapConfigSchema.migrateInPlace(props, "minimap " + username);
            MinimapConfig config = fromProperties(props);
            LOGGER.atInfo().log("Loaded minimap config for %s", username);
            return config;
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Failed to load minimap config for %s — using defaults", username);
            return MinimapConfig.createDefault();
        }
    }

    /**
     * Save the given config for the player UUID asynchronously.
     * Overwrites any existing file, keeping its minimapEnabled flag.
     */
    public void save(UUID playerUuid, MinimapConfig config, String username) {
        // Build properties on the caller thread; file I/O runs off-thread.
        Properties props = toProperties(config);
        // The schema stamp is added on the caller's thread, before the task is queued, so it is
        // already in the properties when the file is written.
        MinimapConfigSchema.stampCurrent(props);
        submitWrite(() -> {
            // The flag saveEnabled wrote is carried over, so a settings save does not turn it back on.
            String enabled = loadRawProperties(playerUuid, fileFor(playerUuid)).getProperty("minimapEnabled");
            // A file with no flag stays without one, and loadEnabled then returns its default of
            // true.
            if (enabled != null) props.setProperty("minimapEnabled", enabled);
            writeProperties(fileFor(playerUuid), props, "MinimapPlugin config for " + playerUuid);
            LOGGER.atInfo().log("Saved minimap config for %s", username);
        });
    }

    /**
     * Persist only the minimapEnabled flag for the given player, asynchronously.
     * Builds and writes entirely on the background thread so the read-modify-write
     * cycle cannot race with a concurrent full save.
     */
    public void saveEnabled(UUID playerUuid, boolean enabled, String username) {
        submitWrite(() -> {
            Path file = fileFor(playerUuid);
            // An empty Properties comes back when the file is missing or unreadable. The file then
            // holds only this flag, and load() fills every other field from fromProperties'
            // per-key defaults.
            Properties props = loadRawProperties(playerUuid, file);
            // Stored as the text "true" or "false"; any other keys already in the file are written
            // back unchanged.
            props.setProperty("minimapEnabled", String.valueOf(enabled));
            writeProperties(file, props, "MinimapPlugin config for " + playerUuid);
            LOGGER.atInfo().log("Saved minimapEnabled=%b for %s", enabled, username);
        });
    }

    /**
     * Load the minimapEnabled flag for the given player.
     * Returns true (enabled by default) if no file exists.
     */
    public boolean loadEnabled(UUID playerUuid) {
        Path file = fileFor(playerUuid);
        if (!Files.exists(file)) return true;
        try (InputStream in = Files.newInputStream(file)) {
            Properties props = new Properties();
            props.load(in);
            // Boolean.parseBoolean accepts only "true" in any case. A stored "yes" or "1"
            // therefore reads as false, while a missing key reads as true.
            return Boolean.parseBoolean(props.getProperty("minimapEnabled", "true"));
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Failed to load minimap enabled state for %s — defaulting to true", playerUuid);
            return true;
        }
    }

    /**
     * Delete the config file for a player asynchronously.
     */
    public void delete(UUID playerUuid, String username) {
        submitWrite(() -> {
            try {
                // deleteIfExists treats a missing file as success, so deleting twice logs
                // "Deleted" both times. Only the minimap file is removed; the WAILA file stays.
                Files.deleteIfExists(fileFor(playerUuid));
                LOGGER.atInfo().log("Deleted minimap config file for %s", username);
            } catch (IOException e) {
                LOGGER.atWarning().withCause(e).log("Could not delete minimap config file for %s", username);
            }
        });
    }

 // ── WAILA storage ────────────────────────────────────────────────────────────

    /**
     * Load the saved WAILA config for the given player UUID.
     * If no file exists, or the file is corrupt, returns a freshly built default.
     */
    public MinimapConfig loadWaila(UUID playerUuid, String username) {
        Path file = wailaFileFor(playerUuid);
        if (!Files.exists(file)) {
            LOGGER.atInfo().log("No saved WAILA config for %s — using defaults", username);
            return MinimapConfig.createDefault();
        }
        // Same path as load(): missing or broken files fall back to MinimapConfig.createDefault(),
        // but a successful WAILA load is not logged.
        try (InputStream in = Files.newInputStream(file)) {
            Properties props = new Properties();
            props.load(in);
            // The "waila " prefix marks this migration as the WAILA file, keeping its log context
            // apart from the minimap file's.
            MinimapConfigSchema.migrateInPlace(props, "waila " + username);
            return wailaFromProperties(props);
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Failed to load WAILA config for %s — using defaults", username);
            return MinimapConfig.createDefault();
        }
    }

    /**
     * Save the WAILA config for a player asynchronously.
     */
    public void saveWaila(UUID playerUuid, MinimapConfig config, String username) {
        Properties props = wailaToProperties(config);
        // Stamped on the caller's thread, as in save(), before the write is queued.
        MinimapConfigSchema.stampCurrent(props);
        submitWrite(() -> {
            // The flag saveWailaEnabled wrote is carried over, as in save().
            String enabled = loadRawWailaProperties(playerUuid, wailaFileFor(playerUuid)).getProperty("wailaEnabled");
            if (enabled != null) props.setProperty("wailaEnabled", enabled);
            writeProperties(wailaFileFor(playerUuid), props, "MinimapPlugin WAILA config for " + playerUuid);
            LOGGER.atInfo().log("Saved WAILA config for %s", username);
        });
    }

    /**
     * Persist only the wailaEnabled flag for the given player, asynchronously.
     * Builds and writes entirely on the background thread.
     */
    public void saveWailaEnabled(UUID playerUuid, boolean enabled, String username) {
        submitWrite(() -> {
            Path file = wailaFileFor(playerUuid);
            // Missing or unreadable files give an empty set. The file then holds only this flag,
            // and loadWaila later fills every other WAILA field from its own defaults.
            Properties props = loadRawWailaProperties(playerUuid, file);
            props.setProperty("wailaEnabled", String.valueOf(enabled));
            writeProperties(file, props, "MinimapPlugin WAILA config for " + playerUuid);
            LOGGER.atInfo().log("Saved wailaEnabled=%b for %s", enabled, username);
        });
    }

    /**
     * Load the wailaEnabled flag for the given player.
     * Returns {@code serverDefault} if no file exists, the flag is missing,
     * or the file cannot be read.
     *
     * @param playerUuid    the player's UUID
     * @param serverDefault the server-wide default for the flag
     */
    public boolean loadWailaEnabled(UUID playerUuid, boolean serverDefault) {
        Path file = wailaFileFor(playerUuid);
        if (!Files.exists(file)) return serverDefault;
        try (InputStream in = Files.newInputStream(file)) {
            Properties props = new Properties();
            props.load(in);
            String val = props.getProperty("wailaEnabled");
            // A missing key falls back to the server's setting, not to true as in loadEnabled. A
            // value that is present but not "true", such as "on", reads as false.
            return val == null ? serverDefault : Boolean.parseBoolean(val);
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Failed to load WAILA enabled state for %s — using server default (%b)", playerUuid, serverDefault);
            return serverDefault;
        }
    }

    /**
     * Delete the WAILA config file for a player asynchronously.
     */
    public void deleteWaila(UUID playerUuid, String username) {
        submitWrite(() -> {
            try {
                Files.deleteIfExists(wailaFileFor(playerUuid));
                LOGGER.atInfo().log("Deleted WAILA config file for %s", username);
            } catch (IOException e) {
                LOGGER.atWarning().withCause(e).log("Could not delete WAILA config file for %s", username);
            }
        });
    }

    // ── Internal helpers ────────────────────────────────────────────────────────

    private Path fileFor(UUID uuid) {
        // UUID.toString gives the hyphenated form, so the name is, for example,
        // 123e4567-e89b-12d3-a456-426614174000.properties.
        return configDir.resolve(uuid + ".properties");
    }

    private Path wailaFileFor(UUID uuid) {
        // Shares the folder and UUID prefix with fileFor; only the _waila suffix tells the two
        // files apart.
        return configDir.resolve(uuid + "_waila.properties");
    }

    /**
     * Returns whatever was read. A failure partway through loading can leave some keys already
     * set, and those are kept rather than cleared.
     */
    private Properties loadRawProperties(UUID playerUuid, Path file) {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                LOGGER.atWarning().withCause(e).log("Could not read existing minimap config for %s", playerUuid);
            }
        }
        return props;
    }

    /**
     * Behaves the same as loadRawProperties; only its log message names the WAILA file.
     */
    private Properties loadRawWailaProperties(UUID playerUuid, Path file) {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                LOGGER.atWarning().withCause(e).log("Could not read existing WAILA config for %s", playerUuid);
            }
        }
        return props;
    }

    /**
     * Write a Properties object to the given path.
     * Writes to a .tmp sibling first, then moves it into place (atomically where
     * supported) so a failed write leaves the original file intact.
     */
    private void writeProperties(Path file, Properties props, String comment) {
        // The temp file sits in the same directory as its target, for example
        // <uuid>.properties.tmp, so the final move is a rename within one folder.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            // TRUNCATE_EXISTING overwrites a .tmp file an earlier failed write may have left
            // behind.
            try (OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                props.store(out, comment);
            }
            try {
                // An atomic move means readers such as load() see either the old file or the new
                // one, never a half-written file.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // On file systems without atomic moves this falls back to a plain replacing move.
                // A reader could then briefly see the target missing or incomplete.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            LOGGER.atSevere().withCause(e).log("Failed to write properties to %s", file);
            // Removes the partial temp file. A failure to delete it is ignored, and the next write
            // truncates it anyway.
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
        }
    }


    // ── Conversion ──────────────────────────────────────────────────────────────

    private static Properties toProperties(MinimapConfig c) {
        // Writes every minimap field as text: numbers and booleans through String.valueOf, colours
        // and shapes as stored strings, and enums by name(). It writes no minimapEnabled key.
        Properties p = new Properties();
        p.setProperty("blocksPerSide",         String.valueOf(c.getBlocksPerSide()));
        p.setProperty("displaySizePx",         String.valueOf(c.getDisplaySizePx()));
        p.setProperty("worldBlocksPerDisplay", String.valueOf(c.getWorldBlocksPerDisplay()));
        p.setProperty("updateRateMs",          String.valueOf(c.getUpdateRateMs()));
        p.setProperty("cacheSize",             String.valueOf(c.getCacheSize()));
        p.setProperty("enemyRange",            String.valueOf(c.getEnemyRange()));
        p.setProperty("enemyDotSize",          String.valueOf(c.getEnemyDotSize()));
        p.setProperty("enemyColor",            c.getEnemyColor());
        p.setProperty("scanIntervalMs",        String.valueOf(c.getScanIntervalMs()));
        p.setProperty("playerMarkerColor",     c.getPlayerMarkerColor());
        p.setProperty("use24HourTime",         String.valueOf(c.getUse24HourTime()));
        // Enum constants are written by name(), and fromProperties reads them back through
        // fromStored.
        p.setProperty("minimapPosition",       c.getMinimapPosition().name());
        p.setProperty("timePosition",          c.getTimePosition().name());
        p.setProperty("marginTop",             String.valueOf(c.getMarginTop()));
        p.setProperty("marginBottom",          String.valueOf(c.getMarginBottom()));
        p.setProperty("marginLeft",            String.valueOf(c.getMarginLeft()));
        p.setProperty("marginRight",           String.valueOf(c.getMarginRight()));
        p.setProperty("showCoordinates",       String.valueOf(c.getShowCoordinates()));
        p.setProperty("showTime",              String.valueOf(c.getShowTime()));
        p.setProperty("showCompass",           String.valueOf(c.getShowCompass()));
        p.setProperty("showWaypoints",         String.valueOf(c.getShowWaypoints()));
        p.setProperty("showEnemies",           String.valueOf(c.getShowEnemies()));
        p.setProperty("mapShape",              c.getMapShape());
        p.setProperty("mapBorderColor",        c.getMapBorderColor());
        p.setProperty("mapBorderThickness",    String.valueOf(c.getMapBorderThickness()));
        p.setProperty("cornerRadius",          String.valueOf(c.getCornerRadius()));
        p.setProperty("cornerFillColor",       c.getCornerFillColor());
        p.setProperty("showLabels",            String.valueOf(c.getShowLabels()));
        p.setProperty("pointerFrames",         String.valueOf(c.getPointerFrames()));
        p.setProperty("pointerSize",           String.valueOf(c.getPointerSize()));
        p.setProperty("detail",                String.valueOf(c.getDetail()));
        p.setProperty("sharpness",             String.valueOf(c.getSharpness()));
        p.setProperty("showPointer",           String.valueOf(c.getShowPointer()));
        p.setProperty("maskRadius",            String.valueOf(c.getMaskRadius()));
        p.setProperty("showDayNightTint",      String.valueOf(c.getShowDayNightTint()));
        p.setProperty("enemyFaceIcons",        String.valueOf(c.getEnemyFaceIcons()));
        p.setProperty("enemyFaceOutline",      String.valueOf(c.getEnemyFaceOutline()));
        p.setProperty("enemyFaceOutlineColor", c.getEnemyFaceOutlineColor());
        p.setProperty("enemyFaceOutlineThickness", String.valueOf(c.getEnemyFaceOutlineThickness()));
        p.setProperty("waypointMarkerSize",        String.valueOf(c.getWaypointMarkerSize()));
        p.setProperty("hudTextColor",          c.getHudTextColor());
        p.setProperty("hudTextSize",           String.valueOf(c.getHudTextSize()));
        p.setProperty("nightTintColor",        c.getNightTintColor());
        p.setProperty("nightTintStrength",     String.valueOf(c.getNightTintStrength()));
        p.setProperty("compassBackground",      String.valueOf(c.getCompassBackground()));
        p.setProperty("compassBackgroundShape", c.getCompassBackgroundShape());
        p.setProperty("compassBackgroundColor", c.getCompassBackgroundColor());
        p.setProperty("compassOffset",          String.valueOf(c.getCompassOffset()));
        return p;
    }

    private static MinimapConfig fromProperties(Properties p) {
        // The TOP_RIGHT constant is passed along with the stored name, and "TOP_RIGHT" is also the
        // string used when the key is absent.
        MinimapPosition position = MinimapPosition.fromStored(
                p.getProperty("minimapPosition", "TOP_RIGHT"), MinimapPosition.TOP_RIGHT);

        // Each key falls back on its own. A file with one bad entry, such as displaySizePx=abc,
        // still loads every other value and uses 250 for that field. Booleans use parseBoolean, so
        // a stored "1" for showCoordinates reads as false, even though that field defaults to
        // true.
        return new MinimapConfig.Builder()
            .blocksPerSide(parseInt(p, "blocksPerSide", 44))
            .displaySizePx(parseInt(p, "displaySizePx", 250))
            .worldBlocksPerDisplay(parseInt(p, "worldBlocksPerDisplay", 1))
            .updateRateMs(parseInt(p, "updateRateMs", 1000))
            .cacheSize(parseInt(p, "cacheSize", 52))
            .enemyRange(parseInt(p, "enemyRange", 60))
            .enemyDotSize(parseInt(p, "enemyDotSize", 6))
            .enemyColor(p.getProperty("enemyColor", "#ff3333"))
            .scanIntervalMs(parseInt(p, "scanIntervalMs", 500))
            .playerMarkerColor(p.getProperty("playerMarkerColor", "#FF0000"))
            .use24HourTime(Boolean.parseBoolean(p.getProperty("use24HourTime", "false")))
            .minimapPosition(position)
            .timePosition(TimePosition.fromStored(p.getProperty("timePosition", "CORNER"), TimePosition.CORNER))
            .marginTop(parseInt(p, "marginTop", 10))
            .marginBottom(parseInt(p, "marginBottom", 10))
            .marginLeft(parseInt(p, "marginLeft", 10))
            .marginRight(parseInt(p, "marginRight", 10))
            .showCoordinates(Boolean.parseBoolean(p.getProperty("showCoordinates", "true")))
            .showTime(Boolean.parseBoolean(p.getProperty("showTime", "true")))
            .showCompass(Boolean.parseBoolean(p.getProperty("showCompass", "true")))
            .showWaypoints(Boolean.parseBoolean(p.getProperty("showWaypoints", "true")))
            .showEnemies(Boolean.parseBoolean(p.getProperty("showEnemies", "false")))
            .mapShape(p.getProperty("mapShape", "CIRCLE"))
            .mapBorderColor(p.getProperty("mapBorderColor", "#222222CC"))
            .mapBorderThickness(parseInt(p, "mapBorderThickness", 2))
            .cornerRadius(parseInt(p, "cornerRadius", 12))
            .cornerFillColor(p.getProperty("cornerFillColor", "#00000000"))
            .showLabels(Boolean.parseBoolean(p.getProperty("showLabels", "true")))
            .pointerFrames(parseInt(p, "pointerFrames", 32))
            .pointerSize(parseInt(p, "pointerSize", 18))
            .detail(parseInt(p, "detail", 50))
            .sharpness(parseInt(p, "sharpness", 50))
            .showPointer(Boolean.parseBoolean(p.getProperty("showPointer", "true")))
            .maskRadius(parseInt(p, "maskRadius", 100))
            .showDayNightTint(Boolean.parseBoolean(p.getProperty("showDayNightTint", "false")))
            .enemyFaceIcons(Boolean.parseBoolean(p.getProperty("enemyFaceIcons", "false")))
            .enemyFaceOutline(Boolean.parseBoolean(p.getProperty("enemyFaceOutline", "true")))
            .enemyFaceOutlineColor(p.getProperty("enemyFaceOutlineColor", "#FFFFFF"))
            .enemyFaceOutlineThickness(parseInt(p, "enemyFaceOutlineThickness", 1))
            .waypointMarkerSize(parseInt(p, "waypointMarkerSize", 25))
            .hudTextColor(p.getProperty("hudTextColor", "#FFFFFF"))
            .hudTextSize(parseInt(p, "hudTextSize", 11))
            .nightTintColor(p.getProperty("nightTintColor", "#0A1230"))
            .nightTintStrength(parseInt(p, "nightTintStrength", 35))
            .compassBackground(Boolean.parseBoolean(p.getProperty("compassBackground", "false")))
            .compassBackgroundShape(p.getProperty("compassBackgroundShape", "CIRCLE"))
            .compassBackgroundColor(p.getProperty("compassBackgroundColor", "#000000"))
            .compassOffset(parseInt(p, "compassOffset", 5))
            .build();
    }

    /**
     * Writes a separate, much smaller set of keys. scanIntervalMs has the same key name as in the
     * minimap file, but it lives in its own file and defaults to 100 instead of 500.
     */
    private static Properties wailaToProperties(MinimapConfig c) {
        Properties p = new Properties();
        p.setProperty("backgroundColor",  c.getBackgroundColor());
        p.setProperty("textColor",        c.getTextColor());
        p.setProperty("borderColor",      c.getBorderColor());
        p.setProperty("opacity",          String.valueOf(c.getOpacity()));
        p.setProperty("fontSize",         String.valueOf(c.getFontSize()));
        p.setProperty("position",         c.getPosition().name());
        p.setProperty("showIcon",         String.valueOf(c.getShowIcon()));
        p.setProperty("showProducer",     String.valueOf(c.getShowProducer()));
        p.setProperty("showPath",         String.valueOf(c.getShowPath()));
        p.setProperty("showType",         String.valueOf(c.getShowType()));
        p.setProperty("scanIntervalMs",   String.valueOf(c.getScanIntervalMs()));
        p.setProperty("maxRange",         String.valueOf(c.getMaxRange()));
        p.setProperty("scanMode",         c.getScanMode().name());
        p.setProperty("wailaSize",        c.getWailaSize());
        return p;
    }

    private static MinimapConfig wailaFromProperties(Properties p) {
        WailaPosition position;
        try {
            // Enum.valueOf matches names exactly and is case-sensitive, so "bottom_center" or any
            // unknown name falls back to BOTTOM_CENTER.
            position = WailaPosition.valueOf(p.getProperty("position", "BOTTOM_CENTER"));
        } catch (IllegalArgumentException e) {
            position = WailaPosition.BOTTOM_CENTER;
        }

        ScanMode scanMode;
        try {
            // Uses the same exact-name rule as position: any value that is not a ScanMode constant
            // becomes BLOCK_AND_ENTITY.
            scanMode = ScanMode.valueOf(p.getProperty("scanMode", "BLOCK_AND_ENTITY"));
        } catch (IllegalArgumentException e) {
            scanMode = ScanMode.BLOCK_AND_ENTITY;
        }

        // Only the WAILA fields are set here; each missing key, or numeric key that fails to
        // parse, takes the default shown beside it.
        return new MinimapConfig.Builder()
            .backgroundColor(p.getProperty("backgroundColor", "#CC000000"))
            .textColor(p.getProperty("textColor", "#FFFFFF"))
            .borderColor(p.getProperty("borderColor", "#555555"))
            .opacity(parseInt(p, "opacity", 90))
            .fontSize(parseInt(p, "fontSize", 13))
            .position(position)
            .showIcon(Boolean.parseBoolean(p.getProperty("showIcon", "true")))
            .showProducer(Boolean.parseBoolean(p.getProperty("showProducer", "true")))
            .showPath(Boolean.parseBoolean(p.getProperty("showPath", "true")))
            .showType(Boolean.parseBoolean(p.getProperty("showType", "true")))
            .scanIntervalMs(parseInt(p, "scanIntervalMs", 100))
            .maxRange(parseInt(p, "maxRange", 6))
            .scanMode(scanMode)
            .wailaSize(p.getProperty("wailaSize", "MEDIUM"))
            .build();
    }

    private static int parseInt(Properties p, String key, int fallback) {
        // trim() lets values with stray spaces parse, so " 44 " gives 44. Decimals like "4.5", or
        // numbers beyond int range like "2147483648", throw NumberFormatException and return the
        // fallback.
        try { return Integer.parseInt(p.getProperty(key, String.valueOf(fallback)).trim()); }
        catch (NumberFormatException e) { return fallback; }
    }
}
