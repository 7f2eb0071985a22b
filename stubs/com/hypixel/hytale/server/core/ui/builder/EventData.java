// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Key/value pairs a client sends back with an event; a value such as "#Ctrl.Value" names a control's value. */
public final class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public static EventData of(String key, String value) { return new EventData().append(key, value); }

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    public Map<String, String> entries() { return Collections.unmodifiableMap(entries); }
}
