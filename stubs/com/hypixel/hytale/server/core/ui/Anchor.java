// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.server.core.ui;

/** Placement of a UI element inside its parent. */
public final class Anchor {
    private Value<Integer> left, top, width, height;

    public void setLeft(Value<Integer> v) { left = v; }

    public void setTop(Value<Integer> v) { top = v; }

    public void setWidth(Value<Integer> v) { width = v; }

    public void setHeight(Value<Integer> v) { height = v; }

    @Override
    public String toString() {
        return "(Left: " + left + ", Top: " + top + ", Width: " + width + ", Height: " + height + ")";
    }
}
