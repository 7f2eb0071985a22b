/*
 * Turns raw marker rows into WaypointDisplay records and keeps the latest set for concurrent
 * readers. processFromRaw reads each row's id, name, icon, marker object and coordinates. It pulls
 * text and an icon path out of unknown object types by reflection, classifies each row with
 * detectWaypointType, and swaps the whole list in at once. Reflection lookups are cached per class
 * in static maps shared by all instances, so each search runs once per class.
 */
package com.Calredor.plugin.scanner;

import com.Calredor.plugin.enumeration.WaypointType;
import com.Calredor.plugin.scanner.minimap.WaypointDisplay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class WaypointScanner {
    /**
     * Substrings that each add one point when the fallback scan in extractIconField ranks
     * candidate .png fields.
     */
    private static final String[] ICON_KEYWORDS = {
            "home","death","spawn","player","warp","temple","custom","coordinate","gateway","creature","npc",
            "marker","pin","flag"
    };

    /**
     * Field names tried first, in this order, on the marker class and then on each superclass.
     */
    private static final String[] ICON_FIELD_NAMES = {
            "icon","iconPath","iconTexture","texture","texturePath","image","imagePath","sprite","spritePath","path"
    };

    /**
     * Text getter found by extractString, per class; computeIfAbsent stores no entry when the
     * lookup returns null, so a class without a getter is searched again on each call.
     */
    private static final Map<Class<?>, Method> methodCache = new ConcurrentHashMap<>();
    /**
     * Icon field per class; an empty Optional records that no .png field was found, and that class
     * then always yields an empty path without a rescan.
     */
    private static final Map<Class<?>, Optional<Field>> iconFieldCache = new ConcurrentHashMap<>();

    private final List<WaypointDisplay> waypoints =
            Collections.synchronizedList(new ArrayList<>());

    /**
     * Rows are positional: 0 id, 1 name, 2 icon, 3 marker object, 4 x, 5 z, and an optional 6
     * color that defaults to 0. Null or empty input clears the list.
     */
    public void processFromRaw(List<Object[]> raw) {
        if (raw == null || raw.isEmpty()) {
            synchronized (waypoints) { waypoints.clear(); }
            return;
        }

        // Built outside the lock and swapped in at the end, so readers never see a half-filled
        // list; a row that fails a cast throws before the swap and leaves the previous list in
        // place.
        List<WaypointDisplay> next = new ArrayList<>(raw.size());

        for (Object[] entry : raw) {
            String id        = (String) entry[0];
            String name      = extractString(entry[1]);
            String icon      = extractString(entry[2]);
            String iconField = extractIconField(entry[3]);
            float  worldX    = ((Number) entry[4]).floatValue();
            float  worldZ    = ((Number) entry[5]).floatValue();
            int    color     = entry.length > 6 ? ((Number) entry[6]).intValue() : 0;

            // A nameless waypoint shows its icon text instead, and that text also feeds the
            // keyword fallback.
            if (name == null || name.isEmpty()) {
                name = icon;
            }

            WaypointType type = detectWaypointType(name, icon, iconField);

            next.add(new WaypointDisplay(id, name, iconField, worldX, worldZ, type, color));
        }

        synchronized (waypoints) {
            waypoints.clear();
            waypoints.addAll(next);
        }
    }

    public List<WaypointDisplay> getWaypoints() {
        synchronized (waypoints) {
            // Returns a snapshot copy, so callers can iterate without holding the lock.
            return new ArrayList<>(waypoints);
        }
    }

    public void clear() {
        synchronized (waypoints) {
            waypoints.clear();
        }
    }

    /**
     * Detects waypoint type from icon field path (e.g., "Home.png", "Temple_Gateway.png")
     * or from name/icon strings as fallback.
     *
     * Uses iconField to determine type, falls back to name/icon strings if needed.
     */
    public static WaypointType detectWaypointType(String name, String icon, String iconField) {
        // Try icon field first
        if (iconField != null && !iconField.isEmpty()) {
            // Extract just the filename from the path
            String filename = iconField.contains("/")
                    ? iconField.substring(iconField.lastIndexOf('/') + 1)
                    : iconField;
            // Any non-CUSTOM result from the file name wins outright. Of the remaining names, only
            // exactly coordinate.png is accepted as CUSTOM here; the rest drop to the keyword
            // checks below.
            WaypointType type = WaypointType.fromIconFile(filename);
            if (type != WaypointType.CUSTOM) {
                return type;
            }
            // If fromIconFile returns CUSTOM, check if it's actually CUSTOM or just unknown
            if (filename.equals("coordinate.png")) {
                return WaypointType.CUSTOM;
            }
        }

        // Fallback: check name and icon strings
        String nameOrEmpty = (name == null ? "" : name);
        String iconOrEmpty = (icon == null ? "" : icon);
        // The separator stops a keyword from matching across the boundary: name "ho" and icon "me"
        // give "ho|me", not home.
        String joined = (nameOrEmpty + "|" + iconOrEmpty).toLowerCase();

        // Check order decides the result: "HomePortal" gives HOME. The longer keys playerabove,
        // playerbelow and portal_invasion are tested before player and portal, so "PlayerBelow_1"
        // becomes "playerbelow_1|" and yields PLAYER_BELOW.
        if (joined.contains("home")) return WaypointType.HOME;
        if (joined.contains("death")) return WaypointType.DEATH;
        if (joined.contains("spawn")) return WaypointType.SPAWN;
        if (joined.contains("playerabove")) return WaypointType.PLAYER_ABOVE;
        if (joined.contains("playerbelow")) return WaypointType.PLAYER_BELOW;
        if (joined.contains("player")) return WaypointType.PLAYER;
        if (joined.contains("portal_invasion") || joined.contains("portalinvasion")) return WaypointType.PORTAL_INVASION;
        if (joined.contains("portal")) return WaypointType.PORTAL;
        if (joined.contains("campfire")) return WaypointType.CAMPFIRE;
        if (joined.contains("temple_gateway") || joined.contains("temple")) return WaypointType.TEMPLE_GATEWAY;
        if (joined.contains("warp")) return WaypointType.WARP;
        if (joined.contains("prefab")) return WaypointType.PREFAB;

        if (joined.contains("usera")) return WaypointType.USER_A;
        if (joined.contains("userb")) return WaypointType.USER_B;
        if (joined.contains("userc")) return WaypointType.USER_C;
        if (joined.contains("userd")) return WaypointType.USER_D;
        if (joined.contains("usere")) return WaypointType.USER_E;
        if (joined.contains("userf")) return WaypointType.USER_F;

        return WaypointType.CUSTOM;
    }

    private static String extractIconField(Object marker) {
        Class<?> cls = marker.getClass();

        Optional<Field> cachedOpt = iconFieldCache.get(cls);
        // A cached field is read afresh on each marker of that class; if this instance's value is
        // not a .png string, the result is empty and no rescan happens.
        if (cachedOpt != null) {
            if (cachedOpt.isEmpty()) return "";
            try {
                Object val = cachedOpt.get().get(marker);
                if (val instanceof String s && s.toLowerCase().endsWith(".png")) return s.toLowerCase();
                else return "";
            } catch (Throwable ignored) { return ""; }
        }

        // 1) Try explicit names up the hierarchy
        Class<?> current = cls;
        // Stops before Object. A field found here is cached only when its value on this marker is
        // a .png string.
        while (current != null && current != Object.class) {
            for (String fieldName : ICON_FIELD_NAMES) {
                try {
                    Field f = current.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Object val = f.get(marker);
                    if (val instanceof String s && s.toLowerCase().endsWith(".png")) {
                        iconFieldCache.put(cls, Optional.of(f));
                        return s.toLowerCase();
                    }
                } catch (NoSuchFieldException ignored) {
                } catch (Throwable ignored) {
                    // Any other failure abandons the remaining names for this class and moves on
                    // to its superclass.
                    break;
                }
            }
            current = current.getSuperclass();
        }

        // 2) Fallback: scan for the best .png String field
        String bestCandidate = "";
        // Starts below zero so that a .png field with no keywords still qualifies. Strict > keeps
        // the first field among equal scores, so subclass fields win over superclass ones.
        int bestScore = -1;
        Field bestField = null;

        // scan up again for .png-like strings
        current = cls;
        while (current != null && current != Object.class) {
            for (Field f : current.getDeclaredFields()) {
                if (f.getType() != String.class) continue;
                f.setAccessible(true);
                try {
                    Object val = f.get(marker);
                    if (!(val instanceof String s)) continue;

                    String lower = s.toLowerCase();
                    if (!lower.endsWith(".png")) continue;

                    // For example, "ui/home_marker.png" scores 2, one each for home and marker.
                    int score = 0;
                    for (String kw : ICON_KEYWORDS) if (lower.contains(kw)) score++;

                    if (score > bestScore) {
                        bestScore = score;
                        bestCandidate = lower;
                        bestField = f;
                    }
                } catch (Throwable ignored) {}
            }
            current = current.getSuperclass();
        }

        // The outcome is cached whether or not a field was found, so this full scan runs once per
        // marker class.
        iconFieldCache.put(cls, bestField != null ? Optional.of(bestField) : Optional.empty());
        return bestCandidate;
    }

    /**
     * Null gives empty text and a String passes through; other types go through a cached getter,
     * then toString.
     */
    private static String extractString(Object msg) {
        if (msg == null) return "";
        if (msg instanceof String s) return s;

        Class<?> cls = msg.getClass();
        Method m = methodCache.computeIfAbsent(cls, c -> {
            // Uses the first public no-argument method found in this order; getMethod also sees
            // inherited public methods.
            for (String mn : new String[]{
                    "getRaw","getKey","getTranslationKey","getString","getContent","getText","asString",
                    "toPlainText","serialize","toLegacyText","getUnformattedText","getFormattedText","getValue"
            }) {
                try { Method found = c.getMethod(mn); found.setAccessible(true); return found; }
                catch (Throwable ignored) {}
            }
            return null;
        });

        if (m != null) {
            try {
                Object result = m.invoke(msg);
                // A non-String result falls through to toString.
                if (result instanceof String text) return text;
            } catch (Throwable ignored) {}
        }

        // Default Object.toString output (contains '@') is not useful text
        String fallback = msg.toString();
        // Any text containing '@' is dropped as well, not only default identity strings.
        return fallback.contains("@") ? "" : fallback;
    }
}
