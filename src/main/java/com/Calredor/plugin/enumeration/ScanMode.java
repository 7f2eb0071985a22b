package com.Calredor.plugin.enumeration;

/**
 * Controls what the WAILA target scanner looks for when the player looks at
 * something in the world.
 */
public enum ScanMode {
    /** Both blocks and entities. */
    BLOCK_AND_ENTITY("Block & Entity"),

    /** Blocks only. */
    BLOCK_ONLY("Block Only"),

    /** Entities only. */
    ENTITY_ONLY("Entity Only");

    /**
     * UI label, e.g. "Block & Entity". valueOf needs the constant name, not this.
     */
    private final String displayName;

    ScanMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
