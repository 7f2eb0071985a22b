// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A registered watcher of packets. */
public interface PacketFilter {
    void accept(PlayerRef playerRef, Packet packet);
}
