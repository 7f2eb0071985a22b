// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core;

public enum NameMatching {
    EXACT_IGNORE_CASE;

    public boolean matches(String wanted, String name) {
        return name != null && name.equalsIgnoreCase(wanted);
    }
}
