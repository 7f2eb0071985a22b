/*
 * Builds UI markup strings for the settings screen's live preview: the clock below the minimap,
 * the compass letters and coordinates above it, and a sample target info card. Each public method
 * returns a full-screen Group holding absolutely positioned Labels, with positions taken from
 * MinimapHudLayout and offset by the caller's origin. All text colors pass through safeColor, and
 * the preview uses fixed sample text rather than live values.
 */
package com.Calredor.plugin.ui.logic;

import com.Calredor.plugin.config.MinimapConfig;

import java.util.regex.Pattern;

public final class SettingsPreviewOverlay {
   private static final Pattern HEX_COLOR = Pattern.compile("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?");
   private static final String ROOT = "Group { Anchor: (Left: 0, Top: 0, Right: 0, Bottom: 0); ";
   private static final String EMPTY = "Group { Anchor: (Left: 0, Top: 0, Right: 0, Bottom: 0); }";

   private SettingsPreviewOverlay() {
   }

   /**
    * Returns an empty Group when the clock is turned off, so callers can always insert the result.
    */
   public static String below(MinimapConfig config, int originX, int originY) {
      if (!config.getShowTime()) {
         return EMPTY;
      } else {
         String color = safeColor(config.getHudTextColor());
         int timeSz = config.getHudTextSize();
         // AM/PM text is about 9/11 of the time size, never below 6: size 11 gives 9, size 5 gives
         // round(4.09) = 4, raised to 6.
         int ampmSz = Math.max(6, Math.round(timeSz * 9.0F / 11.0F));
         MinimapHudLayout.TimeLayout tl = layoutOf(config);
         StringBuilder sb = new StringBuilder(ROOT);
         label(
            sb, originX + tl.timeX(), originY + tl.timeY(), tl.timeW(), tl.timeH(),
            config.getUse24HourTime() ? "14:30" : "2:30", color, timeSz, false
         );
         if (!config.getUse24HourTime()) {
            label(sb, originX + tl.ampmX(), originY + tl.ampmY(), tl.ampmW(), tl.ampmH(), "PM", color, ampmSz, false);
         }

         return sb.append("}").toString();
      }
   }

   public static MinimapHudLayout.TimeLayout layoutOf(MinimapConfig config) {
      return MinimapHudLayout.timeLayout(
         config.getTimePosition(),
         config.getMinimapPosition().isLeft(),
         config.getDisplaySize(),
         config.getHudTextSize()
      );
   }

   public static String above(MinimapConfig config, int originX, int originY, boolean showCoords, int x, int y, int z) {
      MinimapHudLayout.TimeLayout tl = layoutOf(config);
      int mapLeft = originX + tl.mapLeft();
      int mapTop = originY + tl.mapTop();
      int size = config.getDisplaySize();
      String color = safeColor(config.getHudTextColor());
      int small = MinimapHudLayout.smallFontSize(config.getHudTextSize());
      StringBuilder sb = new StringBuilder(ROOT);
      if (config.getShowCompass()) {
         int box = small + 2;
         int edge = MinimapHudLayout.compassEdge(config.getCompassOffset(), box);
         // The letters sit centered along each side; with size 200 and box 14, mid is 93 and S and
         // E sit edge pixels in from the far side.
         int mid = (size - box) / 2;
         int far = size - box - edge;
         label(sb, mapLeft + mid, mapTop + edge, box, box, "N", color, small, true);
         label(sb, mapLeft + mid, mapTop + far, box, box, "S", color, small, true);
         label(sb, mapLeft + edge, mapTop + mid, box, box, "W", color, small, true);
         label(sb, mapLeft + far, mapTop + mid, box, box, "E", color, small, true);
      }

      if (showCoords) {
         label(
            sb,
            mapLeft,
            originY + tl.coordsTop(),
            size,
            small + 4,
            "X: " + x + " Y: " + y + " Z: " + z,
            color,
            small,
            false
         );
      }

      return sb.append("}").toString();
   }

   /**
    * Unknown or null sizes fall back to the MEDIUM values.
    */
   public static String targetInfoCard(String size, boolean showIcon, boolean showMod, boolean showId, int backgroundOpacity) {
      // Icon size, then font sizes for the name, mod and id lines
      int[] s = switch (size == null ? "MEDIUM" : size) {
         case "SMALL" -> new int[]{30, 13, 10, 9};
         case "LARGE" -> new int[]{55, 22, 16, 14};
         default -> new int[]{40, 18, 13, 11};
      };
      // Text starts after the icon and a 12-pixel gap when the icon is shown: MEDIUM gives 12 + 40
      // + 12 = 64.
      int textLeft = 12 + (showIcon ? s[0] + 12 : 0);
      StringBuilder sb = new StringBuilder(
         "Group { Anchor: (Left: 0, Top: 0, Right: 0, Bottom: 0); Background: #6F8F58; Group { Anchor: (Left: 0, Top: 0, Right: 0, Bottom: 0); Background: #000000("
            + backgroundOpacity / 100.0
            + "); } "
      );
      if (showIcon) {
         sb.append("Group { Anchor: (Left: 12, Top: 12, Width: ")
            .append(s[0])
            .append(", Height: ")
            .append(s[0])
            .append("); Background: #6E8F5A; } ");
      }

      // Each line's top is the previous top plus its height: MEDIUM puts the name at 10, the mod
      // at 34 and the id at 52.
      int y = 10;
      textLine(sb, textLeft, y, s[1] + 6, "Grass Block", "#FFFFFF", s[1], true);
      y += s[1] + 6;
      if (showMod) {
         textLine(sb, textLeft, y, s[2] + 5, "Hytale", "#AAAAAA", s[2], false);
         y += s[2] + 5;
      }

      if (showId) {
         textLine(sb, textLeft, y, s[3] + 4, "hytale:Soil_Grass", "#777777", s[3], false);
      }

      return sb.append("}").toString();
   }

   /**
    * Unlike label, the line stretches to 8 pixels from the right edge instead of taking a fixed
    * width, and the text is not centered horizontally.
    */
   private static void textLine(StringBuilder sb, int x, int y, int h, String text, String color, int font, boolean bold) {
      sb.append("Label { Anchor: (Left: ")
         .append(x)
         .append(", Top: ")
         .append(y)
         .append(", Right: 8, Height: ")
         .append(h)
         .append("); Text: \"")
         .append(text)
         .append("\"; Style: (FontSize: ")
         .append(font)
         .append(", TextColor: ")
         .append(color)
         .append(", RenderBold: ")
         .append(bold)
         .append(", VerticalAlignment: Center); } ");
   }

   private static void label(StringBuilder sb, int x, int y, int w, int h, String text, String color, int font, boolean verticalCenter) {
      sb.append("Label { Anchor: (Left: ")
         .append(x)
         .append(", Top: ")
         .append(y)
         .append(", Width: ")
         .append(w)
         .append(", Height: ")
         .append(h)
         .append("); Text: \"")
         .append(text)
         .append("\"; Style: (FontSize: ")
         .append(font)
         .append(", TextColor: ")
         .append(color)
         .append(", RenderBold: true, Alignment: Center");
      if (verticalCenter) {
         sb.append(", VerticalAlignment: Center");
      }

      sb.append("); } ");
   }

   /**
    * Only six- or eight-digit hex values are copied into the markup; anything else, such as "#FFF"
    * or null, becomes white.
    */
   private static String safeColor(String color) {
      return color != null && HEX_COLOR.matcher(color).matches() ? color : "#FFFFFF";
   }
}
