// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system;

/** A plugin's door to the server's command table. */
public final class CommandRegistry {
    public void registerCommand(AbstractCommand command) {
        CommandManager.register(command);
    }
}
