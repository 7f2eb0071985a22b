package com.Calredor.plugin.external;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Collections;
import java.util.List;

/**
 * Optional player-dot provider for Calredor's minimap.
 *
 * <p>Other plugins can register a provider whose player dots are collected per
 * viewer via {@link #collect(PlayerRef)}.
 */
public final class MinimapPlayerLayerApi {

    /**
     * A single slot: registering a provider replaces any earlier one, and only one player provider
     * is active at a time.
     */
    private static volatile PlayerDotProvider provider;

    private MinimapPlayerLayerApi() {}

    /** Registers a player-dot provider. Pass {@code null} to clear. */
    public static void setProvider(PlayerDotProvider newProvider) {
        provider = newProvider;
    }

    /** Returns the currently registered provider (or {@code null}). */
    public static PlayerDotProvider getProvider() {
        return provider;
    }

    /**
     * Collects provider output for this viewer.
     * Returns an empty list when no provider is installed or provider returns null.
     */
    public static List<PlayerDot> collect(PlayerRef viewer) {
        // Read once so a concurrent setProvider(null) between the check and the call cannot cause
        // a NullPointerException.
        PlayerDotProvider p = provider;
        if (p == null) return Collections.emptyList();
        // Runs on the caller's thread. Exceptions from the provider are not caught here and reach
        // the caller.
        List<PlayerDot> dots = p.getPlayerDots(viewer);
        // A non-null list is returned as-is, not copied. The empty fallback is immutable.
        return dots == null ? Collections.emptyList() : dots;
    }

    @FunctionalInterface
    public interface PlayerDotProvider {
        /** Return player/team dots for this viewer. Empty/null hides the layer. */
        List<PlayerDot> getPlayerDots(PlayerRef viewer);
    }

    /**
     * Player point entry for minimap rendering.
     *
     * @param worldX X coordinate in world space
     * @param worldZ Z coordinate in world space
     * @param yawRadians facing yaw in radians
     * @param colorArgb ARGB tint (e.g. team color)
     * @param label short label/name
     */
    public static final class PlayerDot {
        private final double worldX;
        private final double worldZ;
        /**
         * Radians, not degrees: a quarter turn is about 1.5708.
         */
        private final float yawRadians;
        /**
         * ARGB with alpha in the top byte, as in MobDot.
         */
        private final int colorArgb;
        private final String label;

        public PlayerDot(double worldX, double worldZ, float yawRadians, int colorArgb, String label) {
            this.worldX = worldX;
            this.worldZ = worldZ;
            this.yawRadians = yawRadians;
            this.colorArgb = colorArgb;
            this.label = label;
        }

        public double worldX() { return worldX; }
        public double worldZ() { return worldZ; }
        public float yawRadians() { return yawRadians; }
        public int colorArgb() { return colorArgb; }
        public String label() { return label; }
    }
}
