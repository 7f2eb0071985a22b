/*
 * Gives each owner, kind and hash its own asset path; every builder only concatenates strings and
 * does no validation, so a null argument appears as the text null.
 */
package com.Calredor.plugin.render;

import java.util.UUID;

/**
 * Builds asset path strings, namespaced under {@code minimap/} and the owner's UUID,
 * followed by the asset kind and its hash.
 */
public final class AssetPaths {

    /**
     * Shared by all builders, so changing it moves every path.
     */
    private static final String PREFIX = "minimap/";

    private AssetPaths() {}

    public static String tile(UUID owner, String hash) {
        // A hash abc gives minimap/, then the UUID's hyphenated text, then /tile/abc.
        return PREFIX + owner + "/tile/" + hash;
    }

    public static String overlay(UUID owner, String hash) {
        return PREFIX + owner + "/overlay/" + hash;
    }

    public static String dot(UUID owner, String hash) {
        return PREFIX + owner + "/dot/" + hash;
    }

    public static String pointer(UUID owner, String hash) {
        return PREFIX + owner + "/pointer/" + hash;
    }

    public static String frame(UUID owner, String hash) {
        return PREFIX + owner + "/frame/" + hash;
    }

    public static String preview(UUID owner, String hash) {
        return PREFIX + owner + "/preview/" + hash;
    }

    public static String compassBg(UUID owner, String hash) {
        return PREFIX + owner + "/compassbg/" + hash;
    }
}
