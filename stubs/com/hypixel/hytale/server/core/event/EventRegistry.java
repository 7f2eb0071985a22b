// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A plugin's listeners by event class; the server dispatches each event to every listener of its class. */
public final class EventRegistry {
    private static final Map<Class<?>, List<Listener>> LISTENERS = new ConcurrentHashMap<>();

    private record Listener(EventRegistry owner, Consumer<Object> consumer) {}

    @SuppressWarnings("unchecked")
    public <E> void registerGlobal(Class<E> type, Consumer<E> listener) {
        LISTENERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(new Listener(this, e -> listener.accept((E) e)));
    }

    /** Drops this plugin's listeners, as the server does when the plugin stops. */
    public void unregisterAll() {
        LISTENERS.values().forEach(list -> list.removeIf(l -> l.owner() == this));
    }

    public static void dispatch(Object event) {
        LISTENERS.getOrDefault(event.getClass(), List.of()).forEach(l -> l.consumer().accept(event));
    }
}
