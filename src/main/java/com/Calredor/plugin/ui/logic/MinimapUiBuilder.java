/*
 * Writes minimap UI commands into a caller's UICommandBuilder: a square frame overlay at the
 * origin and the visibility of the four compass markers.
 */
package com.Calredor.plugin.ui.logic;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

public final class MinimapUiBuilder {

    private MinimapUiBuilder() {
    }

    /**
     * Anchors the overlay at the top-left with width and height both set to displaySize, so 128
     * gives a 128 by 128 frame.
     */
    public static void buildFrameAnchor(UICommandBuilder b, int displaySize) {
        Anchor a = new Anchor();
        a.setLeft(Value.of(0));
        a.setTop(Value.of(0));
        a.setWidth(Value.of(displaySize));
        a.setHeight(Value.of(displaySize));
        b.setObject("#FrameOverlay.Anchor", a);
    }

    public static void setCompassVisibility(UICommandBuilder b, boolean v, boolean hasBackground) {
        b.set("#CompassN.Visible", v);
        b.set("#CompassS.Visible", v);
        b.set("#CompassE.Visible", v);
        b.set("#CompassW.Visible", v);
        // The background elements are set only when the caller reports that they exist.
        if (hasBackground) {
            b.set("#CompassBgN.Visible", v);
            b.set("#CompassBgS.Visible", v);
            b.set("#CompassBgE.Visible", v);
            b.set("#CompassBgW.Visible", v);
        }
    }
}
