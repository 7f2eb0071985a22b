package com.Calredor.plugin.scanner.minimap;

import com.Calredor.plugin.enumeration.WaypointType;

/**
 * A waypoint snapshot bundled with the HUD-side metadata needed to draw it
 * (display icon name, world coords, type enum, tint) plus a {@code dist}
 * field holding the horizontal distance to the player.
 *
 * <p>{@code dist} is recomputed via {@link #recalcDist} from the player's
 * current position.</p>
 */
public class WaypointDisplay {
    private final String id;
    private final String name;
    private final String icon;
    private final float worldX;
    private final float worldZ;
    private final WaypointType type;
    /**
     * Per-waypoint tint as packed ARGB (alpha in the top byte). Zero means
     * "untinted".
     */
    private final int tintArgb;
    /**
     * Stays 0.0 until recalcDist is first called, then holds the value from the latest call.
     */
    private double dist;

    /** Untinted constructor for callers that don't carry per-waypoint colours. */
    public WaypointDisplay(String id, String name, String icon, float worldX, float worldZ, WaypointType type) {
        this(id, name, icon, worldX, worldZ, type, 0);
    }

    public WaypointDisplay(String id, String name, String icon, float worldX, float worldZ, WaypointType type, int tintArgb) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.worldX = worldX;
        this.worldZ = worldZ;
        this.type = type;
        this.tintArgb = tintArgb;
    }

    /** Recompute {@link #dist} from the player's XZ position; {@code py} is ignored. */
    public void recalcDist(double px, double py, double pz) {
        // The float world coords widen to double before subtracting the player's double position.
        double ddx = worldX - px;
        double ddz = worldZ - pz;
        // Only horizontal XZ distance counts: a waypoint at (3, 4) with the player at (0, y, 0)
        // gives 5.0 for any y.
        this.dist = Math.sqrt(ddx * ddx + ddz * ddz);
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getIcon() { return icon; }
    public float worldX() { return worldX; }
    public float worldZ() { return worldZ; }
    public WaypointType type() { return type; }
    /** Packed ARGB tint, alpha in the top byte. 0 = untinted. */
    public int tintArgb() { return tintArgb; }
    public double getDist() { return dist; }
}
