package com.Calredor.plugin.enumeration;

/**
 * Where the minimap is anchored on screen: one of the four corners.
 *
 * <p>Use {@link #isLeft()} and {@link #isTop()} when you need to branch on
 * just one axis.
 *
 * <p>{@link #fromStored(String, MinimapPosition)} also accepts the legacy
 * values {@code "LEFT"} and {@code "RIGHT"} and maps them to
 * {@link #TOP_LEFT} / {@link #TOP_RIGHT} respectively.
 */
public enum MinimapPosition {
    TOP_LEFT("Top Left"),
    TOP_RIGHT("Top Right"),
    BOTTOM_LEFT("Bottom Left"),
    BOTTOM_RIGHT("Bottom Right");

    private final String displayName;

    MinimapPosition(String displayName) {
        this.displayName = displayName;
    }

    /**
     * UI label only. fromStored parses name(), e.g. "TOP_LEFT", not "Top Left".
     */
    public String getDisplayName() {
        return displayName;
    }

    /** True when the minimap is anchored on the left edge (TOP_LEFT/BOTTOM_LEFT). */
    public boolean isLeft() {
        return this == TOP_LEFT || this == BOTTOM_LEFT;
    }

    /** True when the minimap is anchored on the top edge (TOP_LEFT/TOP_RIGHT). */
    public boolean isTop() {
        return this == TOP_LEFT || this == TOP_RIGHT;
    }

    /** Advance clockwise: TOP_LEFT → TOP_RIGHT → BOTTOM_RIGHT → BOTTOM_LEFT → TOP_LEFT. */
    public MinimapPosition next() {
        // A switch expression over an enum without a default must cover every constant, so a new
        // constant fails to compile until it gets a case. Four calls to next() return the starting
        // value.
        return switch (this) {
            case TOP_LEFT     -> TOP_RIGHT;
            case TOP_RIGHT    -> BOTTOM_RIGHT;
            case BOTTOM_RIGHT -> BOTTOM_LEFT;
            case BOTTOM_LEFT  -> TOP_LEFT;
        };
    }

    /**
     * Parse a stored position string, falling back to {@code fallback} for
     * unknown / missing values. Maps legacy {@code "LEFT"} → {@link #TOP_LEFT}
     * and {@code "RIGHT"} → {@link #TOP_RIGHT}.
     */
    public static MinimapPosition fromStored(String name, MinimapPosition fallback) {
        if (name == null) return fallback;
        // Surrounding whitespace is ignored, but case is not: valueOf rejects "top_left" and the
        // fallback is returned.
        String n = name.trim();
        // The legacy names are checked before valueOf because they are not constants and would
        // otherwise yield the fallback.
        if (n.equals("LEFT"))  return TOP_LEFT;
        if (n.equals("RIGHT")) return TOP_RIGHT;
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            // Covers unknown names and the empty string left after trimming.
            return fallback;
        }
    }
}
