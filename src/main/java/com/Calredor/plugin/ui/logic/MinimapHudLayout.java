/*
 * Builds a per-player minimap HUD: create computes pixel geometry, renders the circular mask and
 * an optional round compass background, and emits UI markup text; deliver then pushes those assets
 * to the player. Filenames carry a player slug plus a hash token of every layout setting, so each
 * distinct configuration gets its own mask and UI file. The markup declares hidden placeholders
 * (tile grid, overlays, enemy dots, pointer, compass letters) whose ids other code must update
 * later. timeLayout is public and holds all position maths for the time labels, the map offset and
 * the root panel size.
 */
package com.Calredor.plugin.ui.logic;

import com.Calredor.plugin.enumeration.MinimapPosition;
import com.Calredor.plugin.enumeration.TimePosition;
import com.Calredor.plugin.render.AssetPaths;
import com.Calredor.plugin.render.AssetPublisher;
import com.Calredor.plugin.render.MinimapRenderer;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Objects;
import java.util.UUID;

/**
 * Instances are immutable snapshots produced only by create; the constructor just stores the
 * precomputed strings and byte arrays.
 */
public final class MinimapHudLayout {

    /**
     * Number of #ED enemy dot slots written into the markup, #ED0 to #ED47; ids at this count or
     * above do not exist in the UI.
     */
    public static final int MAX_ENEMY_DOTS = 48;

    /**
     * Delivery paths are prefixed with UI/Custom/, while uiFilename and the mask path inside the
     * markup are the bare filenames.
     */
    private final String uiDeliveryPath;
    private final String uiFilename;
    private final String markup;
    private final String maskDeliveryPath;
    private final byte[] maskPng;
    private final String compassBgDeliveryPath;
    private final String compassBgHash;
    private final byte[] compassBgPng;

    private MinimapHudLayout(String uiDeliveryPath, String uiFilename, String markup,
                             String maskDeliveryPath, byte[] maskPng,
                             String compassBgDeliveryPath, String compassBgHash, byte[] compassBgPng) {
        this.uiDeliveryPath = uiDeliveryPath;
        this.uiFilename = uiFilename;
        this.markup = markup;
        this.maskDeliveryPath = maskDeliveryPath;
        this.maskPng = maskPng;
        this.compassBgDeliveryPath = compassBgDeliveryPath;
        this.compassBgHash = compassBgHash;
        this.compassBgPng = compassBgPng;
    }

    /**
     * A null playerRef is allowed and yields the slug anon; a compass background image is rendered
     * only when compassBg is set and the shape is round.
     */
    public static MinimapHudLayout create(PlayerRef playerRef, MinimapPosition position,
                                          int displaySize, int blocksPerSide, int blockSize,
                                          int pointerSize,
                                          int maskRadius,
                                          int marginTop, int marginBottom,
                                          int marginLeft, int marginRight,
                                          String hudTextColor,
                                          int hudTextSize,
                                          boolean compassBg,
                                          String compassBgShape,
                                          String compassBgColor,
                                          int compassOffset,
                                          TimePosition timePosition) {
        UUID uuid = playerRef != null ? playerRef.getUuid() : null;
        // Slug is the first 12 hex digits of the UUID with hyphens removed, keeping filenames of
        // different players apart.
        var slug = uuid != null ? uuid.toString().replace("-", "").substring(0, 12) : "anon";
        // Any shape other than SQUARE, compared ignoring case and including null, counts as round.
        boolean round = !"SQUARE".equalsIgnoreCase(compassBgShape);
        // Objects.hash over every layout input gives a token that changes whenever a setting
        // changes, so a new configuration is written to a new filename instead of reusing an older
        // file; hash collisions can still map two configurations to one name.
        var token = Integer.toHexString(Objects.hash(
            displaySize, blocksPerSide, blockSize, pointerSize, position,
            maskRadius, marginTop, marginBottom, marginLeft, marginRight, hudTextColor, hudTextSize,
            compassBg, compassBgShape, compassBgColor, compassOffset, timePosition));
        var maskFilename = "minimap-mask-" + slug + "-" + token + ".png";
        var uiFilename = "minimap-runtime-" + slug + "-" + token + ".ui";
        var maskDelivery = "UI/Custom/" + maskFilename;
        var uiDelivery = "UI/Custom/" + uiFilename;
        // One mask PNG is rendered here and the same filename is used by the terrain, night and
        // enemy clip groups in the markup.
        byte[] maskPng = MinimapRenderer.renderCircleMask(displaySize, maskRadius);
        String compassBgPath = null;
        String compassBgHash = null;
        byte[] compassBgPng = null;
        // For square backgrounds no PNG is made; appendCompassDirection then falls back to a Panel
        // with a Background colour.
        if (compassBg && round) {
            int bgSize = compassBgSize(hudTextSize);
            // An unparseable colour falls back to opaque black, 0xFF000000.
            int argb = ColorUtils.parseHexColorArgb(compassBgColor, 0xFF000000);
            compassBgPng = MinimapRenderer.renderDotCircle(bgSize, argb);
            compassBgHash = AssetPublisher.hashOf(compassBgPng);
            compassBgPath = AssetPaths.compassBg(uuid, compassBgHash);
        }
        var markup = buildMarkup(position, displaySize, blocksPerSide, blockSize, pointerSize,
            maskFilename, marginTop, marginBottom, marginLeft, marginRight, hudTextColor, hudTextSize,
            compassBg, round, compassBgColor, compassBgPath, compassOffset, timePosition);
        return new MinimapHudLayout(uiDelivery, uiFilename, markup, maskDelivery, maskPng,
            compassBgPath, compassBgHash, compassBgPng);
    }

    /**
     * Returns true only if both the mask and the UI text were delivered; the compass background
     * result is ignored, and because of && the UI text is not sent at all when the mask delivery
     * fails.
     */
    public boolean deliver(PlayerRef playerRef) {
        boolean maskOk = AssetPublisher.deliver(playerRef, maskDeliveryPath, maskPng);
        if (compassBgPng != null) {
            AssetPublisher.deliver(playerRef, compassBgDeliveryPath, compassBgPng, compassBgHash);
        }
        return maskOk && AssetPublisher.deliverText(playerRef, uiDeliveryPath, markup);
    }

    /**
     * Background diameter is the compass font size plus 10 px, e.g. hudTextSize 11 gives font 10
     * and diameter 20.
     */
    public static int compassBgSize(int hudTextSize) { return smallFontSize(hudTextSize) + 10; }

    /**
     * Scales text by 10/11 with a floor of 6, e.g. 11 gives 10, 22 gives 20, and 5 gives
     * round(4.55) = 5, raised to 6.
     */
    public static int smallFontSize(int hudTextSize) {
        return Math.max(6, Math.round(hudTextSize * 10f / 11f));
    }

    /**
     * Offset is clamped to -5..5 and mapped linearly from 5 px inside the map edge (o = 5) to -5 -
     * box px outside it (o = -5); with box 12, o = 0 gives round(5 + 5 * -22 / 10) = -6.
     */
    public static int compassEdge(int compassOffset, int box) {
        int o = Math.max(-5, Math.min(5, compassOffset));
        return Math.round(5f + (5 - o) * (-10f - box) / 10f);
    }

    /**
     * All coordinates are in pixels relative to the #MinimapRoot panel; rootW and rootH size that
     * panel to fit map, time labels and the coordinates line.
     */
    public record TimeLayout(
        int mapLeft, int mapTop,
        int timeX, int timeY, int ampmX, int ampmY,
        int timeW, int timeH, int ampmW, int ampmH,
        int coordsTop, int rootW, int rootH
    ) {}

    /**
     * Example with displaySize 128 and hudTextSize 11: ampmSz 9, timeW 35, timeH 14, ampmH 12,
     * coordsBox 20, centredX 46, stackedY 51; ABOVE then puts the map at top 18, coordinates at
     * 150 and makes the root 128 by 166.
     */
    public static TimeLayout timeLayout(TimePosition position, boolean mapOnLeft, int displaySize, int hudTextSize) {
        int gap          = 4;
        int timeSz       = hudTextSize;
        int ampmSz       = Math.max(6, Math.round(hudTextSize * 9f / 11f));
        int timeW        = Math.max(35, Math.round(timeSz * 35f / 11f));
        int timeH        = timeSz + 3;
        int ampmH        = ampmSz + 3;
        // Space reserved below the map for the coordinates line, never less than 20 px.
        int coordsBox    = Math.max(20, smallFontSize(hudTextSize) + 10);
        // Width of the AM/PM label when it sits inline beside the time, used by ABOVE and BELOW;
        // the stacked layouts reuse timeW instead.
        int inlineAmpmW  = ampmSz * 2 + 6;
        int centredX     = (displaySize - timeW) / 2;
        // Vertically centres the time label and the AM/PM label stacked under it beside the map.
        int stackedY     = (displaySize - timeH - ampmH) / 2;

        return switch (position) {
            // Time row on top: the map is pushed down by timeH + gap and AM/PM starts 2 px before
            // the right end of the time text, bottom-aligned with it.
            case ABOVE -> new TimeLayout(
                0, timeH + gap,
                centredX, 0,
                centredX + timeW - 2, timeH - ampmH,
                timeW, timeH, inlineAmpmW, ampmH,
                timeH + gap + displaySize + gap,
                displaySize, timeH + gap + displaySize + coordsBox
            );

            case BELOW -> new TimeLayout(
                0, 0,
                centredX, displaySize + gap,
                centredX + timeW - 2, displaySize + gap + timeH - ampmH,
                timeW, timeH, inlineAmpmW, ampmH,
                displaySize + gap + timeH + gap,
                displaySize, displaySize + gap + timeH + coordsBox
            );

            // Time column on the left: the map shifts right by timeW + gap and the root widens by
            // the same amount.
            case LEFT -> new TimeLayout(
                timeW + gap, 0,
                0, stackedY, 0, stackedY + timeH,
                timeW, timeH, timeW, ampmH,
                displaySize + gap,
                displaySize + timeW + gap, displaySize + coordsBox
            );

            case RIGHT -> new TimeLayout(
                0, 0,
                displaySize + gap, stackedY,
                displaySize + gap, stackedY + timeH,
                timeW, timeH, timeW, ampmH,
                displaySize + gap,
                displaySize + timeW + gap, displaySize + coordsBox
            );

            // Corner mode overlays the time on the map itself without enlarging the root;
            // mapOnLeft chooses between the left and right corner.
            case CORNER -> {
                int cornerX = mapOnLeft ? 0 : displaySize - timeW + 4;
                int cornerAmpmX = mapOnLeft ? -8 : displaySize - timeW + 12;
                int cornerY = 0;
                yield new TimeLayout(
                    0, 0,
                    cornerX, cornerY,
                    cornerAmpmX, cornerY + timeH,
                    timeW, timeH, timeW, ampmH,
                    displaySize + gap,
                    displaySize, displaySize + coordsBox
                );
            }
        };
    }

    public String uiAppendPath() { return uiFilename; }

    /**
     * Emits the whole HUD as a nested text tree; ids written here (#TimeLabel, #TileR0C0, #ED0,
     * #PointerImage, #CompassN, #CoordinatesLabel and the rest) are the handles other code must
     * use, so renaming one breaks those lookups.
     */
    private static String buildMarkup(MinimapPosition position,
                                      int displaySize, int blocksPerSide, int blockSize,
                                      int pointerSize,
                                      String maskFilename,
                                      int marginTop, int marginBottom,
                                      int marginLeft, int marginRight,
                                      String hudTextColor,
                                      int hudTextSize,
                                      boolean compassBg,
                                      boolean compassBgRound,
                                      String compassBgColor,
                                      String compassBgPath,
                                      int compassOffset,
                                      TimePosition timePosition) {
        var isLeft = position.isLeft();
        var isTop = position.isTop();

        // The terrain canvas is a 5 by 5 tile grid; e.g. 64 blocks at 2 px gives tilePx 25 and a
        // 125 px canvas, which can fall short of blocksPerSide * blockSize because of integer
        // division, and never drops below 1 px per tile.
        int tilePx = Math.max(1, blocksPerSide * blockSize / 5);
        int canvasPx = 5 * tilePx;
        int half = pointerSize / 2;
        // Top-left of a pointer centred on the map, e.g. displaySize 128 and pointerSize 16 give
        // 56.
        int pcx = displaySize / 2 - half;
        int pcy = displaySize / 2 - half;

        final var textColor = hudTextColor != null ? hudTextColor : "#FFFFFF";
        final int timeSz   = hudTextSize;
        final int ampmSz   = Math.max(6, Math.round(hudTextSize * 9f / 11f));

        int smallSz = smallFontSize(hudTextSize);

        // The map side decides which corner the CORNER time layout uses.
        var tl = timeLayout(timePosition, isLeft, displaySize, hudTextSize);

        // Coordinates label (bottom) - relative to map top
        int coordsTop = tl.coordsTop() - tl.mapTop();

        int rootW = tl.rootW();
        int rootH = tl.rootH();

        // Shared offset that every map-aligned panel below repeats, so they all line up with
        // #MinimapContainer inside the root.
        String mapAnchor = "Anchor: (Left: " + tl.mapLeft() + ", Top: " + tl.mapTop() + ");";

        // Edge anchor: TopLeft, TopRight, BottomLeft, BottomRight
        var vMargin = isTop ? marginTop : marginBottom;
        // Only the margins of the chosen corner are used; e.g. a top-right position uses marginTop
        // and marginRight and ignores the other two.
        var hMargin = isLeft ? marginLeft : marginRight;
        var vEdge = isTop ? "Top: " + vMargin : "Bottom: " + vMargin;
        var hEdge = isLeft ? "Left: " + hMargin : "Right: " + hMargin;

        var sb = new StringBuilder(4096);
        sb.append("Group #Main {\n");
        // Layout direction follows the map side so the root hugs the chosen screen edge.
        sb.append("    LayoutMode: ").append(isLeft ? "Left" : "Right").append(";\n\n");

        sb.append("    Panel #MinimapRoot {\n");
        sb.append("        Anchor: (").append(vEdge).append(", ").append(hEdge).append(", Width: ").append(rootW).append(", Height: ").append(rootH).append(");\n\n");

        // --- TIME + AM/PM ---
        sb.append("        Panel #TimeDisplay {\n")
          .append("            Anchor: (Top: 0, Left: 0, Width: ").append(rootW).append(", Height: ").append(rootH).append(");\n")
          .append("            Label #TimeLabel { Anchor: (Left: ").append(tl.timeX()).append(", Top: ").append(tl.timeY()).append(", Width: ").append(tl.timeW()).append(", Height: ").append(tl.timeH()).append("); ")
          .append("Text: \"00:00\"; Style: (FontSize: ").append(timeSz).append(", TextColor: ").append(textColor).append(", RenderBold: true, Alignment: Center); }\n")
          .append("            Label #AMPMLabel { Anchor: (Left: ").append(tl.ampmX()).append(", Top: ").append(tl.ampmY()).append(", Width: ").append(tl.ampmW()).append(", Height: ").append(tl.ampmH()).append("); ")
          .append("Text: \"AM\"; Style: (FontSize: ").append(ampmSz).append(", TextColor: ").append(textColor).append(", RenderBold: true, Alignment: Center); }\n")
          .append("        }\n\n");

        sb.append("        Panel #MinimapContainer {\n")
          .append("            ").append(mapAnchor).append("\n\n");
        sb.append("            Group #TerrainClip {\n")
          .append("                Anchor: (Left: 0, Top: 0, Width: ").append(displaySize).append(", Height: ").append(displaySize).append(");\n")
          .append("                MaskTexturePath: \"").append(maskFilename).append("\";\n\n");
        sb.append("                Panel #TileCanvas {\n")
          .append("                    Anchor: (Left: 0, Top: 0, Width: ").append(canvasPx).append(", Height: ").append(canvasPx).append(");\n");
        // Tiles start hidden and are named by row and column, e.g. #TileR2C3 sits at Left 3 *
        // tilePx, Top 2 * tilePx.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                sb.append("                    AssetImage #TileR").append(row).append("C").append(col)
                  .append(" { Anchor: (Left: ").append(col * tilePx).append(", Top: ").append(row * tilePx)
                  .append(", Width: ").append(tilePx).append(", Height: ").append(tilePx)
                  .append("); Visible: false; }\n");
            }
        }
        sb.append("                }\n")
          .append("            }\n\n");
        // Zero-size hidden placeholder with an empty asset path, kept in the tree so its id
        // exists.
        sb.append("            AssetImage #TerrainImage { ")
          .append("Anchor: (Left: 0, Top: 0, Width: 0, Height: 0); ")
          .append("AssetPath: \"\"; Visible: false; }\n");
        // Night tint and enemy overlay get their own clip groups with the same mask so they are
        // cut to the same shape as the terrain.
        sb.append("            Group #NightClip {\n")
          .append("                Anchor: (Left: 0, Top: 0, Width: ").append(displaySize).append(", Height: ").append(displaySize).append(");\n")
          .append("                MaskTexturePath: \"").append(maskFilename).append("\";\n")
          .append("                AssetImage #NightTint { ")
          .append("Anchor: (Left: 0, Top: 0, Width: ").append(displaySize).append(", Height: ").append(displaySize).append("); ")
          .append("AssetPath: \"\"; Visible: false; }\n")
          .append("            }\n");
        sb.append("            Group #EnemyClip {\n")
          .append("                Anchor: (Left: 0, Top: 0, Width: ").append(displaySize).append(", Height: ").append(displaySize).append(");\n")
          .append("                MaskTexturePath: \"").append(maskFilename).append("\";\n")
          .append("                AssetImage #EnemyOverlay { ")
          .append("Anchor: (Left: 0, Top: 0, Width: ").append(displaySize).append(", Height: ").append(displaySize).append("); ")
          .append("AssetPath: \"\"; Visible: false; }\n");
        // Pre-declares every enemy dot slot at zero size and hidden.
        for (int i = 0; i < MAX_ENEMY_DOTS; i++) {
            sb.append("                AssetImage #ED").append(i)
              .append(" { Anchor: (Left: 0, Top: 0, Width: 0, Height: 0); AssetPath: \"\"; Visible: false; }\n");
        }
        sb.append("            }\n");
        sb.append("            AssetImage #FrameOverlay { ")
          .append("Anchor: (Left: 0, Top: 0, Width: ").append(displaySize).append(", Height: ").append(displaySize).append("); ")
          .append("AssetPath: \"\"; Visible: false; }\n")
          .append("        }\n\n");

        // Empty panels declared only so they exist at the map offset.
        sb.append("        Panel #MapMarkerOverlay { ").append(mapAnchor).append(" }\n\n");

        sb.append("        Panel #MarkerOverlay {\n")
          .append("            ").append(mapAnchor).append("\n")
          .append("            AssetImage #PointerImage { Anchor: (Left: ").append(pcx).append(", Top: ").append(pcy)
          .append(", Width: ").append(pointerSize).append(", Height: ").append(pointerSize)
          .append("); AssetPath: \"\"; Visible: false; }\n");
        // Compass letter boxes are square, 2 px larger than the small font.
        int box = smallSz + 2;
        int edge = compassEdge(compassOffset, box);
        // Centres a box along the map, e.g. (128 - 12) / 2 = 58.
        int midPlane = ((displaySize - box) / 2);
        int bgSize = compassBgSize(hudTextSize);
        // N and S share the horizontal centre and sit edge px from the top and bottom; W and E
        // share the vertical centre and sit edge px from the left and right.
        appendCompassDirection(sb, "N", midPlane,              edge,                      box, box, "N", textColor, smallSz, compassBg, compassBgRound, compassBgColor, compassBgPath, bgSize);
        appendCompassDirection(sb, "S", midPlane,              displaySize - box - edge,  box, box, "S", textColor, smallSz, compassBg, compassBgRound, compassBgColor, compassBgPath, bgSize);
        appendCompassDirection(sb, "W", edge,              midPlane,                   box, box, "W", textColor, smallSz, compassBg, compassBgRound, compassBgColor, compassBgPath, bgSize);
        appendCompassDirection(sb, "E", displaySize - box - edge,  midPlane,                   box, box, "E", textColor, smallSz, compassBg, compassBgRound, compassBgColor, compassBgPath, bgSize);
        sb.append("        }\n\n");

        sb.append("        Panel #EnemyBorderOverlay { ").append(mapAnchor).append(" }\n\n");

        sb.append("        Panel #EnemyOverlayPanel { ").append(mapAnchor).append(" }\n\n");

        // Coordinates line height is the small font size plus 4 px, placed coordsTop px below the
        // map top.
        int coordsH = smallSz + 4;
        sb.append("        Panel #CoordinatesContainer {\n")
          .append("            ").append(mapAnchor).append("\n")
          .append("            Panel #CoordinatesDisplay { ")
          .append("Anchor: (Top: ").append(coordsTop).append(", Left: 0, Width: ").append(displaySize).append(", Height: ").append(coordsH).append("); ")
          .append("Label #CoordinatesLabel { ")
          .append("Anchor: (Left: 0, Top: 0, Width: ").append(displaySize).append(", Height: ").append(coordsH).append("); ")
          .append("Text: \"X: 0 Y: 0 Z: 0\"; ")
          .append("Style: (FontSize: ").append(smallSz).append(", TextColor: ").append(textColor).append(", RenderBold: true, Alignment: Center); } }\n")
          .append("        }\n\n");

        sb.append("    }\n")
          .append("}\n");

        return sb.toString();
    }

    /**
     * Writes an optional background then the letter label for one compass direction; the suffix
     * builds ids such as #CompassBgN and #CompassN.
     */
    private static void appendCompassDirection(StringBuilder sb, String suffix,
                                               int labelX, int labelY, int w, int h, String text,
                                               String textColor, int fontSize, boolean compassBg,
                                               boolean compassBgRound, String compassBgColor,
                                               String compassBgPath, int bgSize) {
        if (compassBg) {
            // Centres the background on the label box, e.g. box 12 and bgSize 20 put it 4 px left
            // of and above the label.
            int bgX = (labelX + w / 2) - bgSize / 2;
            int bgY = labelY + h / 2 - bgSize / 2;
            // The image path is used only for round shapes once create has rendered the PNG;
            // otherwise a coloured square Panel of the same size is written.
            if (compassBgRound && compassBgPath != null) {
                sb.append("            AssetImage #CompassBg").append(suffix)
                  .append(" { Anchor: (Left: ").append(bgX).append(", Top: ").append(bgY)
                  .append(", Width: ").append(bgSize).append(", Height: ").append(bgSize)
                  .append("); AssetPath: \"").append(compassBgPath).append("\"; }\n");
            } else {
                sb.append("            Panel #CompassBg").append(suffix)
                  .append(" { Anchor: (Left: ").append(bgX).append(", Top: ").append(bgY)
                  .append(", Width: ").append(bgSize).append(", Height: ").append(bgSize)
                  .append("); Background: ").append(compassBgColor).append("; }\n");
            }
        }
        // The label follows its background in the markup.
        appendCompassLabel(sb, "#Compass" + suffix, labelX, labelY, text, textColor, fontSize, w, h);
    }

    /**
     * Every compass letter is bold and centred both ways inside its w by h box.
     */
    private static void appendCompassLabel(StringBuilder sb, String id,
                                           int x, int y, String text, String color,
                                           int fontSize, int w, int h) {
        sb.append("            Label ").append(id).append(" { Anchor: (Left: ").append(x).append(", Top: ").append(y)
          .append(", Width: ").append(w).append(", Height: ").append(h).append("); ")
          .append("Text: \"").append(text).append("\"; Style: (FontSize: ").append(fontSize)
          .append(", TextColor: ").append(color).append(", RenderBold: true, Alignment: Center, VerticalAlignment: Center); }\n");
    }
}
