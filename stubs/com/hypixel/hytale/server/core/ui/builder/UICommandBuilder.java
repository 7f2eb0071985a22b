// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

/** Records UI commands for a client to apply in order. */
public final class UICommandBuilder {
    public enum Kind { APPEND, APPEND_INLINE, CLEAR, SET }

    public record Command(Kind kind, String target, Object value) {}

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(String documentPath) { return add(Kind.APPEND, documentPath, null); }

    public UICommandBuilder appendInline(String selector, String markup) { return add(Kind.APPEND_INLINE, selector, markup); }

    public UICommandBuilder clear(String selector) { return add(Kind.CLEAR, selector, null); }

    public UICommandBuilder set(String selector, String value) { return add(Kind.SET, selector, value); }

    public UICommandBuilder set(String selector, boolean value) { return add(Kind.SET, selector, value); }

    public UICommandBuilder set(String selector, int value) { return add(Kind.SET, selector, value); }

    public UICommandBuilder set(String selector, Message value) { return add(Kind.SET, selector, value); }

    public UICommandBuilder setObject(String selector, Object value) { return add(Kind.SET, selector, value); }

    private UICommandBuilder add(Kind kind, String target, Object value) {
        synchronized (commands) { commands.add(new Command(kind, target, value)); }
        return this;
    }

    public List<Command> getCommands() {
        synchronized (commands) { return new ArrayList<>(commands); }
    }
}
