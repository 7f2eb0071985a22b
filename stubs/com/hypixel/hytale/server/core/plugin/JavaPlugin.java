// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.event.EventRegistry;

import java.nio.file.Path;

/** Base of a plugin: the server calls setup() after creating it and shutdown() when stopping. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    /** Called by the server once the plugin is loaded. */
    public final void start() { setup(); }

    /** Called by the server when it stops. */
    public final void stop() {
        shutdown();
        eventRegistry.unregisterAll();
        commandRegistry.unregisterAll();
    }
}
