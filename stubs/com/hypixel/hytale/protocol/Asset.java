// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.protocol;

/** Name and hash of an asset, as announced to a client. */
public record Asset(String name, String hash) {
}
