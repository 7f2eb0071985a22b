package com.Calredor.plugin.external;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Collections;
import java.util.List;

/**
 * Optional mob-layer provider for Calredor's minimap.
 *
 * <p>Other plugins can register a provider whose dots are collected per viewer
 * via {@link #collect(PlayerRef)}. Keep implementations non-blocking and return quickly.
 */
public final class MinimapMobLayerApi {

    /**
     * A single slot: registering a provider replaces any earlier one, and only one mob provider is
     * active at a time.
     */
    private static volatile MobDotProvider provider;

    private MinimapMobLayerApi() {}

    /** Registers a mob-layer provider. Pass {@code null} to clear. */
    public static void setProvider(MobDotProvider newProvider) {
        provider = newProvider;
    }

    /** Returns the currently registered provider (or {@code null}). */
    public static MobDotProvider getProvider() {
        return provider;
    }

    /**
     * Collects provider output for this viewer.
     * Returns an empty list when no provider is installed or provider returns null.
     */
    public static List<MobDot> collect(PlayerRef viewer) {
        // Read once so a concurrent setProvider(null) between the check and the call cannot cause
        // a NullPointerException.
        MobDotProvider p = provider;
        if (p == null) return Collections.emptyList();
        // Runs on the caller's thread. Exceptions from the provider are not caught here and reach
        // the caller.
        List<MobDot> dots = p.getMobDots(viewer);
        // A non-null list is returned as-is, not copied. The empty fallback is immutable.
        return dots == null ? Collections.emptyList() : dots;
    }

    @FunctionalInterface
    public interface MobDotProvider {
        /** Return mob/creature dots for this viewer. Empty/null hides the layer. */
        List<MobDot> getMobDots(PlayerRef viewer);
    }

    /**
     * Mob point entry for minimap rendering.
     *
     * @param worldX X coordinate in world space
     * @param worldZ Z coordinate in world space
     * @param colorArgb ARGB tint (e.g. 0xFFFF5A5A)
     * @param label short label for icon/tooltip fallback
     * @param iconKey icon identifier (usually mob/archetype id)
     */
    public static final class MobDot {
        /**
         * Only X and Z are carried; a dot has no height.
         */
        private final double worldX;
        private final double worldZ;
        /**
         * Alpha is in the top byte: 0xFFFF5A5A is alpha 0xFF, red 0xFF, green 0x5A, blue 0x5A.
         */
        private final int colorArgb;
        private final String label;
        private final String iconKey;

        public MobDot(double worldX, double worldZ, int colorArgb, String label, String iconKey) {
            this.worldX = worldX;
            this.worldZ = worldZ;
            this.colorArgb = colorArgb;
            this.label = label;
            this.iconKey = iconKey;
        }

        public double worldX() { return worldX; }
        public double worldZ() { return worldZ; }
        public int colorArgb() { return colorArgb; }
        public String label() { return label; }
        public String iconKey() { return iconKey; }
    }
}
