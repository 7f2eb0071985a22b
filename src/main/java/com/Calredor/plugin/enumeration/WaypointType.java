package com.Calredor.plugin.enumeration;

/**
 * Marker icon presets for waypoints. Each constant maps to a PNG texture path
 * (e.g. {@code "Hud/Images/Home.png"}). A bare icon filename can be resolved
 * back to its preset via {@link #fromIconFile(String)}.
 */
public enum WaypointType {
    // ── Generic / user-facing icons ────────────────────────────────────
    CUSTOM("Hud/Images/Coordinate.png"),

    // ── World-location icons ───────────────────────────────────────────
    HOME("Hud/Images/Home.png"),
    DEATH("Hud/Images/Death.png"),
    SPAWN("Hud/Images/Spawn.png"),
    WARP("Hud/Images/Warp.png"),

    // ── Player dot family ─────────────────────────────────────────────
    PLAYER("Hud/Images/Player.png"),
    PLAYER_ABOVE("Hud/Images/PlayerAbove.png"),
    PLAYER_BELOW("Hud/Images/PlayerBelow.png"),

    // ── Portals / encounters ──────────────────────────────────────────
    PORTAL("Hud/Images/Portal.png"),
    PORTAL_INVASION("Hud/Images/PortalInvasion.png"),

    // ── Structures ────────────────────────────────────────────────────
    CAMPFIRE("Hud/Images/Campfire.png"),
    TEMPLE_GATEWAY("Hud/Images/Temple_Gateway.png"),
    PREFAB("Hud/Images/Prefab.png"),

    // ── User-defined slots ────────────────────────────────────────────
    USER_A("Hud/Images/UserA.png"),
    USER_B("Hud/Images/UserB.png"),
    USER_C("Hud/Images/UserC.png"),
    USER_D("Hud/Images/UserD.png"),
    USER_E("Hud/Images/UserE.png"),
    USER_F("Hud/Images/UserF.png");

    /**
     * Holds the full path, but fromIconFile compares only the part after the last '/'.
     */
    private final String texturePath;

    WaypointType(String texturePath) {
        this.texturePath = texturePath;
    }

    /** The texture path of this preset, e.g. {@code "Hud/Images/Home.png"}. */
    public String getTexturePath() {
        return texturePath;
    }

    /**
     * Resolve a bare icon filename (case-insensitive, e.g. {@code "home.png"}) to its
     * preset, or {@link #CUSTOM} if it is null, empty or matches no preset.
     */
    public static WaypointType fromIconFile(String iconFile) {
        if (iconFile == null || iconFile.isEmpty()) return CUSTOM;
        // Both sides are lowercased, so "HOME.PNG" and "home.png" match alike.
        String lower = iconFile.toLowerCase();
        // The first preset in declaration order wins, so filenames must stay unique or later
        // presets become unreachable. "coordinate.png" resolves to CUSTOM itself.
        for (WaypointType t : values()) {
            // Strips the directory: "Hud/Images/Temple_Gateway.png" becomes "temple_gateway.png".
            // A full path passed in never matches and yields CUSTOM.
            String stored = t.texturePath.substring(t.texturePath.lastIndexOf('/') + 1).toLowerCase();
            if (stored.equals(lower)) return t;
        }
        return CUSTOM;
    }
}
