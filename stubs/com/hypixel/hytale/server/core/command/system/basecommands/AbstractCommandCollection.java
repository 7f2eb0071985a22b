// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A command made of named subcommands. */
public abstract class AbstractCommandCollection extends AbstractCommand {
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private boolean registered;

    protected AbstractCommandCollection(String name, String description) { super(name, description); }

    public void addSubCommand(AbstractCommand command) {
        if (registered) throw new IllegalStateException("/" + getName() + " is already registered");
        subCommands.put(command.getName().toLowerCase(), command);
    }

    /** Freezes the subcommand table. */
    public void completeRegistration() { registered = true; }

    public Map<String, AbstractCommand> getSubCommands() { return Collections.unmodifiableMap(subCommands); }
}
