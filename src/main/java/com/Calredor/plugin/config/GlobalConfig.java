package com.Calredor.plugin.config;

import com.hypixel.hytale.logger.HytaleLogger;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Server-wide settings, read once at plugin start from {@code <dataDir>/config.properties}.
 *
 * A missing file is written with the defaults so a server owner has it to edit; a missing key
 * takes its default, and an unreadable file is logged and read as all defaults.
 */
public final class GlobalConfig {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    public static final String FILE_NAME = "config.properties";

    private static final String WAILA_GLOBALLY_ENABLED = "waila.globallyEnabled";
    private static final String WAILA_ALLOW_PLAYER_TOGGLE = "waila.allowPlayerToggle";
    private static final String WAILA_DEFAULT_ENABLED = "waila.defaultEnabled";
    private static final String COORDINATES_GLOBALLY_DISABLED = "coordinates.globallyDisabled";
    private static final String DIAGNOSTICS_ENABLED = "diagnostics.enabled";

    /** The value of each key when the file or the key is missing; also what a new file holds. */
    private static final Properties DEFAULTS = new Properties();

    static {
        DEFAULTS.setProperty(WAILA_GLOBALLY_ENABLED, "true");
        DEFAULTS.setProperty(WAILA_ALLOW_PLAYER_TOGGLE, "true");
        DEFAULTS.setProperty(WAILA_DEFAULT_ENABLED, "false");
        DEFAULTS.setProperty(COORDINATES_GLOBALLY_DISABLED, "false");
        DEFAULTS.setProperty(DIAGNOSTICS_ENABLED, "false");
    }

    private final boolean wailaGloballyEnabled;
    private final boolean wailaAllowPlayerToggle;
    private final boolean wailaDefaultEnabled;
    private final boolean coordinatesGloballyDisabled;
    private final boolean diagnosticsEnabled;

    private GlobalConfig(Properties p) {
        this.wailaGloballyEnabled = flag(p, WAILA_GLOBALLY_ENABLED);
        this.wailaAllowPlayerToggle = flag(p, WAILA_ALLOW_PLAYER_TOGGLE);
        this.wailaDefaultEnabled = flag(p, WAILA_DEFAULT_ENABLED);
        this.coordinatesGloballyDisabled = flag(p, COORDINATES_GLOBALLY_DISABLED);
        this.diagnosticsEnabled = flag(p, DIAGNOSTICS_ENABLED);
    }

    /**
     * Reads {@code config.properties} from the data directory, writing the defaults first when
     * the file does not exist.
     */
    public static GlobalConfig load(Path dataDir) {
        Path file = dataDir.resolve(FILE_NAME);
        Properties props = new Properties();
        if (Files.notExists(file)) {
            writeDefaults(file);
            return new GlobalConfig(props);
        }
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
            LOGGER.atInfo().log("Loaded server-wide minimap settings from %s", file);
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Could not read %s — using defaults", file);
            props.clear();
        }
        return new GlobalConfig(props);
    }

    private static void writeDefaults(Path file) {
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                DEFAULTS.store(out, "MinimapPlugin server-wide settings");
            }
            LOGGER.atInfo().log("Wrote default server-wide minimap settings to %s", file);
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("Could not write default settings to %s", file);
        }
    }

    private static boolean flag(Properties p, String key) {
        return Boolean.parseBoolean(p.getProperty(key, DEFAULTS.getProperty(key)).trim());
    }

    public boolean isWailaGloballyEnabled() { return wailaGloballyEnabled; }
    public boolean isWailaAllowPlayerToggle() { return wailaAllowPlayerToggle; }
    public boolean isWailaDefaultEnabled() { return wailaDefaultEnabled; }
    public boolean isCoordinatesGloballyDisabled() { return coordinatesGloballyDisabled; }
    public boolean isDiagnosticsEnabled() { return diagnosticsEnabled; }
}
