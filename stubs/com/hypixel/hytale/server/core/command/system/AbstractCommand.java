// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system;

/** A named command. */
public abstract class AbstractCommand {
    private final String name;

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() { return name; }
}
