// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The map markers the server has sent to one player, by marker id. */
public final class WorldMapTracker {
    private final Map<String, MapMarker> sentMarkers = new ConcurrentHashMap<>();

    public Map<String, MapMarker> getSentMarkers() { return sentMarkers; }
}
