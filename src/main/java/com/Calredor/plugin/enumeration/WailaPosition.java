/*
 * Lists the six WAILA tooltip anchors, three along the top and three along the bottom, each paired
 * with a human-readable label for display.
 */
package com.Calredor.plugin.enumeration;

/**
 * WAILA tooltip anchor position. 6 values = top/bottom × left/centre/right.
 */
public enum WailaPosition {
    /**
     * Declaration order sets ordinal() and values() order, so reordering changes anything that
     * depends on them.
     */
    TOP_CENTER("Top Centre"),
    TOP_LEFT("Top Left"),
    TOP_RIGHT("Top Right"),
    BOTTOM_CENTER("Bottom Centre"),
    BOTTOM_LEFT("Bottom Left"),
    BOTTOM_RIGHT("Bottom Right");

    private final String displayName;

    WailaPosition(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
