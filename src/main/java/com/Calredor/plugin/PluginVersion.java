package com.Calredor.plugin;

/**
 * The plugin's version as the build stamped it into the jar manifest; "dev" when running from
 * classes that are not in a jar.
 */
public final class PluginVersion {

    private PluginVersion() {}

    public static String get() {
        String v = PluginVersion.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }
}
