// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Transform;

import java.util.List;

/** A marker on the world map as sent to a player. markerImage is the icon's file name. */
public final class MapMarker {
    public String name;
    public String markerImage;
    public Transform transform;
    public List<MapMarkerComponent> components;

    public MapMarker(String name, String markerImage, Transform transform, List<MapMarkerComponent> components) {
        this.name = name;
        this.markerImage = markerImage;
        this.transform = transform;
        this.components = components;
    }
}
