// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** What the server hands a plugin it creates. */
public final class JavaPluginInit {
    private final Path dataDirectory;

    public JavaPluginInit(Path dataDirectory) { this.dataDirectory = dataDirectory; }

    public Path getDataDirectory() { return dataDirectory; }
}
