// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

/** The server's connection to one player's client. */
public final class PacketHandler {
    private final StandInClient client;

    public PacketHandler(StandInClient client) { this.client = client; }

    public void write(Packet packet) { client.receive(packet); }

    public StandInClient getClient() { return client; }
}
