// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Parses one typed word into an argument value. */
public interface ArgumentType<T> {
    T parse(String word);
}
