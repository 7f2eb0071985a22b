// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;

import java.util.Map;

/** The arguments one command run was given. */
public final class CommandContext {
    private final Map<DefaultArg<?>, Object> values;

    public CommandContext(Map<DefaultArg<?>, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T get(DefaultArg<T> argument) {
        return values.containsKey(argument) ? (T) values.get(argument) : argument.getDefaultValue();
    }
}
