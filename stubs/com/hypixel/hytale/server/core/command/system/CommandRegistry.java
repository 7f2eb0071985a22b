// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system;

/** A plugin's door to the server's command table. */
public final class CommandRegistry {
    private final java.util.List<AbstractCommand> registered = new java.util.ArrayList<>();

    public void registerCommand(AbstractCommand command) {
        registered.add(command);
        CommandManager.register(command);
    }

    /** Drops this plugin's commands, as the server does when the plugin stops. */
    public void unregisterAll() {
        registered.forEach(CommandManager::unregister);
        registered.clear();
    }
}
