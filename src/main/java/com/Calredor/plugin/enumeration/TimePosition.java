/*
 * Defines five placements for a display, a corner and the four sides of the map, each with a
 * label; next() cycles them and fromStored parses a saved name.
 */
package com.Calredor.plugin.enumeration;

public enum TimePosition {
    CORNER("Corner"),
    ABOVE("Above Map"),
    RIGHT("Right of Map"),
    BELOW("Below Map"),
    LEFT("Left of Map");

    private final String displayName;

    TimePosition(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Wraps from LEFT back to CORNER.
     */
    public TimePosition next() {
        return switch (this) {
            case CORNER -> ABOVE;
            case ABOVE -> RIGHT;
            case RIGHT -> BELOW;
            case BELOW -> LEFT;
            case LEFT -> CORNER;
        };
    }

    public static TimePosition fromStored(String name, TimePosition fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // Matching is case-sensitive, so " ABOVE " yields ABOVE but "above" yields fallback.
            return TimePosition.valueOf(name.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
