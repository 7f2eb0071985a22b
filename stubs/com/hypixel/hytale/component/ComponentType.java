// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.component;

/** Handle naming one kind of component in an entity store. */
public final class ComponentType<ECS, T> {
    private final String name;

    public ComponentType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
