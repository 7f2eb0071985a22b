/*
 * Brings a plain Properties config up to the current schema by running an ordered chain of private
 * version steps, then writing the new version marker. readVersion turns the stored marker into an
 * int, with a missing or non-numeric marker read as 0. migrateInPlace runs every step numbered
 * above that version, in ascending order, so later steps see what earlier ones wrote. The only
 * shared state is the caller's Properties object, which every method changes in place.
 * stampCurrent writes the marker without migrating anything.
 */
package com.Calredor.plugin.config;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.Properties;

/**
 * The config-schema migration chain. Owns every {@code migrateToN} step and
 * the {@code SCHEMA_VERSION_KEY} entry point, so config-schema evolution stays
 * in one place.
 *
 * <p>This class is consumed only as a static helper surface: callers hand us
 * the raw {@link Properties} and let us stamp or migrate them.
 *
 * <p>To bump the schema:
 * <ol>
 *   <li>Increment {@link #CURRENT_SCHEMA_VERSION}.</li>
 *   <li>Add a private {@code migrateToN(Properties)} that seeds defaults for
 *       keys introduced in version N (idempotent: do nothing if the key is
 *       already set).</li>
 *   <li>Call it from {@link #migrateInPlace(Properties, String)} inside an
 *       {@code if (version < N)} block.</li>
 *   <li>If you renamed or split a key, do the transform here too.</li>
 * </ol>
 *
 * <p>If the loaded version is higher than {@link #CURRENT_SCHEMA_VERSION}
 * (downgrade), the chain is bypassed and the properties are left as-is.
 */
public final class MinimapConfigSchema {

    /**
     * The marker is stored as a decimal string under this key; readVersion, migrateInPlace and
     * stampCurrent all use it.
     */
    public static final String SCHEMA_VERSION_KEY = "schemaVersion";
    /**
     * migrateInPlace compares the stored marker with this value to choose between doing nothing,
     * warning about a newer file, and migrating.
     */
    public static final int CURRENT_SCHEMA_VERSION = 20;

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Private, so the class can't be instantiated; every member is static.
     */
    private MinimapConfigSchema() {
    }

    /**
     * Bring a loaded Properties snapshot up to {@link #CURRENT_SCHEMA_VERSION}.
     * Idempotent: subsequent calls on an already-current Properties are a
     * no-op. Stamps the schema version on success.
     *
     * @param props raw properties to migrate
     * @param label free-form label for migration log lines
     */
    public static void migrateInPlace(Properties props, String label) {
        // A file with no marker counts as version 0, so every step from migrateTo1 onward runs on
        // it.
        int version = readVersion(props);
        if (version == CURRENT_SCHEMA_VERSION) {
            return;
        }
        // This branch returns before the stamp at the end, so migrateInPlace leaves the higher
        // marker unchanged.
        if (version > CURRENT_SCHEMA_VERSION) {
            LOGGER.atWarning().log(
                "Config %s was written by a newer plugin (v%d > v%d). Loading as-is; fields may be missing.",
                label, version, CURRENT_SCHEMA_VERSION);
            return;
        }
        LOGGER.atInfo().log("Migrating %s from schema v%d -> v%d", label, version, CURRENT_SCHEMA_VERSION);

        // These are separate ifs, not else-ifs, so every later step also runs. For example, a
        // version 8 file runs migrateTo9 and then migrateTo10, getting detail and showPointer. The
        // order matters: migrateTo10 removes keys that migrateTo9 seeds, and migrateTo7 overwrites
        // the border thickness that migrateTo3 seeds.
        if (version < 1) migrateTo1(props);
        if (version < 2) migrateTo2(props);
        if (version < 3) migrateTo3(props);
        if (version < 4) migrateTo4(props);
        if (version < 5) migrateTo5(props);
        if (version < 6) migrateTo6(props);
        if (version < 7) migrateTo7(props);
        if (version < 8) migrateTo8(props);
        if (version < 9) migrateTo9(props);
        if (version < 10) migrateTo10(props);
        if (version < 11) migrateTo11(props);
        if (version < 12) migrateTo12(props);
        if (version < 13) migrateTo13(props);
        if (version < 14) migrateTo14(props);
        if (version < 15) migrateTo15(props);
        if (version < 16) migrateTo16(props);
        if (version < 17) migrateTo17(props);
        if (version < 18) migrateTo18(props);

        // The marker is written only after every step has finished; both early returns above skip
        // this line.
        props.setProperty(SCHEMA_VERSION_KEY, String.valueOf(CURRENT_SCHEMA_VERSION));
    }

    /**
     * Stamp {@link #CURRENT_SCHEMA_VERSION} on a Properties snapshot so the
     * next save writes the current schema marker. Idempotent.
     */
    public static void stampCurrent(Properties props) {
        // This overwrites any marker already present, including a higher one that migrateInPlace
        // would have left alone.
        props.setProperty(SCHEMA_VERSION_KEY, String.valueOf(CURRENT_SCHEMA_VERSION));
    }

    private static int readVersion(Properties props) {
        String raw = props.getProperty(SCHEMA_VERSION_KEY);
        if (raw == null) {
            return 0;
        }
        try {
            // trim lets a padded marker such as " 12 " parse as 12. A negative number passes
            // through and acts like 0, because every step then runs.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            // An unparsable marker is treated the same as a missing one, so the whole chain runs.
            return 0;
        }
    }

    // v0 -> v1: no config changes.
    private static void migrateTo1(Properties props) {
        // intentional no-op
    }

    // v1 -> v2: no config changes.
    private static void migrateTo2(Properties props) {
        // intentional no-op
    }

    // v2 -> v3: map shape, border, corner, label and pointer keys.
    // Seed the missing keys with their defaults.
    private static void migrateTo3(Properties props) {
        // containsKey checks only that a key exists, so any value the user already has is kept.
        // Only absent keys get these defaults.
        if (!props.containsKey("mapShape")) props.setProperty("mapShape", "CIRCLE");
        if (!props.containsKey("mapBorderColor")) props.setProperty("mapBorderColor", "#222222CC");
        if (!props.containsKey("mapBorderThickness")) props.setProperty("mapBorderThickness", "2");
        if (!props.containsKey("cornerRadius")) props.setProperty("cornerRadius", "12");
        if (!props.containsKey("cornerFillColor")) props.setProperty("cornerFillColor", "#1A1A1AEE");
        if (!props.containsKey("showLabels")) props.setProperty("showLabels", "true");
        if (!props.containsKey("pointerFrames")) props.setProperty("pointerFrames", "32");
        if (!props.containsKey("pointerSize")) props.setProperty("pointerSize", "18");
    }

    // v3 -> v4: no config changes.
    private static void migrateTo4(Properties props) {
        // intentional no-op
    }

    // v4 -> v5: added the useNewMinimap toggle.
    // Seed the missing key with its default. Idempotent: does nothing if the
    // key is already set.
    private static void migrateTo5(Properties props) {
        if (!props.containsKey("useNewMinimap")) props.setProperty("useNewMinimap", "true");
    }

    // v5 -> v6: added maskRadius. Seed the missing key with its default (100).
    // Idempotent.
    private static void migrateTo6(Properties props) {
        if (!props.containsKey("maskRadius")) props.setProperty("maskRadius", "100");
    }

    // v6 -> v7: force mapBorderThickness to 0, overwriting any value the user
    // had set.
    private static void migrateTo7(Properties props) {
        // There is no containsKey guard here. A version 2 file first gets "2" from migrateTo3,
        // which this step then replaces with "0". No later step changes the key again.
        props.setProperty("mapBorderThickness", "0");
    }

    // v8 -> v9: added detail (0-100), derived from the old tileZoom (1-16,
    // default 4) and clamped to the slider range. Falls back to 25 if tileZoom
    // can't be parsed. Also seeds the centerMarker* pair.
    private static void migrateTo9(Properties props) {
        try {
            // A missing tileZoom defaults to 4, which gives (4-1)*100/15 = 20. Integer division
            // truncates, so tz=5 gives 400/15 = 26. tz=16 gives 100, and tz=0 gives -6, which is
            // clamped to 0.
            int tz = Integer.parseInt(props.getProperty("tileZoom", "4").trim());
            // tileZoom 1-16 -> 0-100: (tz-1) * 100 / 15.
            int d = Math.max(0, Math.min(100, ((tz - 1) * 100) / 15));
            // detail is written without a containsKey check, so any value already present is
            // replaced by the derived one.
            props.setProperty("detail", String.valueOf(d));
        } catch (NumberFormatException ignored) {
            props.setProperty("detail", "25");
        }
        // Whenever this step runs, the file is also below version 10, so migrateTo10 removes both
        // of these keys later in the same call.
        if (!props.containsKey("showCenterMarker")) props.setProperty("showCenterMarker", "true");
        if (!props.containsKey("centerMarkerColor")) props.setProperty("centerMarkerColor", "#FFFFFF");
    }

    // v10 -> v11: added sharpness with default 50.
    private static void migrateTo11(Properties props) {
        // Each of the following steps seeds only absent keys, so running it again or meeting a
        // hand-edited file changes nothing that is already set.
        if (!props.containsKey("sharpness")) props.setProperty("sharpness", "50");
    }

    // v11 -> v12: added enemyDotSize with default 6.
    private static void migrateTo12(Properties props) {
        if (!props.containsKey("enemyDotSize")) props.setProperty("enemyDotSize", "6");
    }

    // v12 -> v13: added showDayNightTint. Default off.
    private static void migrateTo13(Properties props) {
        if (!props.containsKey("showDayNightTint")) props.setProperty("showDayNightTint", "false");
    }

    // v13 -> v14: added enemyFaceIcons. Default off.
    private static void migrateTo14(Properties props) {
        if (!props.containsKey("enemyFaceIcons")) props.setProperty("enemyFaceIcons", "false");
    }

    // v14 -> v15: added enemyFaceOutline (default on) + enemyFaceOutlineColor
    // (default white).
    private static void migrateTo15(Properties props) {
        if (!props.containsKey("enemyFaceOutline")) props.setProperty("enemyFaceOutline", "true");
        if (!props.containsKey("enemyFaceOutlineColor")) props.setProperty("enemyFaceOutlineColor", "#FFFFFF");
    }

    // v15 -> v16: added enemyFaceOutlineThickness with default 1.
    private static void migrateTo16(Properties props) {
        if (!props.containsKey("enemyFaceOutlineThickness")) {
            // The default is stored as the string "1", like every other value, because Properties
            // holds strings only.
            props.setProperty("enemyFaceOutlineThickness", "1");
        }
    }

    // v16 -> v17: added waypoint marker size, HUD text colour + size and the
    // night tint colour + strength. Seed their defaults.
    private static void migrateTo17(Properties props) {
        // These five keys are independent; each is seeded on its own, so a file that already has
        // some of them only gets the missing ones.
        if (!props.containsKey("waypointMarkerSize")) props.setProperty("waypointMarkerSize", "25");
        if (!props.containsKey("hudTextColor")) props.setProperty("hudTextColor", "#FFFFFF");
        if (!props.containsKey("hudTextSize")) props.setProperty("hudTextSize", "11");
        if (!props.containsKey("nightTintColor")) props.setProperty("nightTintColor", "#0A1230");
        if (!props.containsKey("nightTintStrength")) props.setProperty("nightTintStrength", "35");
    }

    // v17 -> v18: added the optional compass background. Default off; shape
    // and colour get their defaults.
    private static void migrateTo18(Properties props) {
        // The compass background is seeded as "false", so it stays hidden unless the user turns it
        // on. The shape and colour defaults apply only once it is enabled.
        if (!props.containsKey("compassBackground")) props.setProperty("compassBackground", "false");
        if (!props.containsKey("compassBackgroundShape")) props.setProperty("compassBackgroundShape", "CIRCLE");
        if (!props.containsKey("compassBackgroundColor")) props.setProperty("compassBackgroundColor", "#000000");
    }

    // v9 -> v10: added the showPointer toggle and unconditionally removed the
    // center marker keys.
    private static void migrateTo10(Properties props) {
        // showPointer is seeded only when absent. The two removals below run every time, and
        // removing a key that isn't there does nothing.
        if (!props.containsKey("showPointer")) props.setProperty("showPointer", "true");
        props.remove("showCenterMarker");
        props.remove("centerMarkerColor");
    }

    // v7 -> v8: derive the map display size (px) from blockSize * blocksPerSide,
    // clamped to [80, 400]. Falls back to 176 if either value can't be parsed.
    private static void migrateTo8(Properties props) {
        try {
            // Missing keys default to 4 and 44, which give 4*44 = 176, the same as the fallback
            // below. For example, 8*64 = 512 is clamped to 400, and 2*30 = 60 is raised to 80.
            int bs = Integer.parseInt(props.getProperty("blockSize", "4").trim());
            int bps = Integer.parseInt(props.getProperty("blocksPerSide", "44").trim());
            props.setProperty("displaySizePx", String.valueOf(Math.max(80, Math.min(400, bs * bps))));
        } catch (NumberFormatException ignored) {
            // The fallback is used when either value fails to parse. When both parse,
            // displaySizePx is overwritten with the derived size even if it was already set.
            props.setProperty("displaySizePx", "176");
        }
    }
}
