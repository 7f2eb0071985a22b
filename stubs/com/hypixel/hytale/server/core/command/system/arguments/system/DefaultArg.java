// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** An optional argument with the value it takes when omitted. */
public final class DefaultArg<T> {
    private final String name;
    private final ArgumentType<T> type;
    private final T defaultValue;

    public DefaultArg(String name, String description, ArgumentType<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public T getDefaultValue() { return defaultValue; }

    public T parse(String word) { return type.parse(word); }
}
