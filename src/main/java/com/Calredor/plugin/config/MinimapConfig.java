/*
 * Holds every minimap, Waila, compass and overlay setting as final values that can only be made
 * through the nested Builder, whose setters clamp numbers to fixed ranges, check hex colours and
 * turn null or unknown names into defaults. The private constructor copies the builder's fields
 * and derives a few more from them: pixels per block, tile zoom, tile pixel cap, total block count
 * and squared enemy range. toBuilder passes every stored setting back through the same setters, so
 * a changed copy can be built and its derived values are recomputed rather than copied. Call order
 * matters for blocksPerSide and cacheSize, because the lower bound of cacheSize is whatever
 * blocksPerSide holds at that moment.
 */
package com.Calredor.plugin.config;

import com.Calredor.plugin.enumeration.MinimapPosition;
import com.Calredor.plugin.enumeration.ScanMode;
import com.Calredor.plugin.enumeration.TimePosition;
import com.Calredor.plugin.enumeration.WailaPosition;

/**
 * MinimapConfig - Configuration holder for the minimap system with immutable values and builder pattern
 */
public final class MinimapConfig {
    
    /**
     * Map width and height in blocks, clamped by the builder to 20–60, so it is never zero when
     * used as a divisor in the constructor.
     */
    private final int blocksPerSide;
    private final int displaySizePx;
    /**
     * Derived, not settable: pixels per block, computed in the constructor from displaySizePx and
     * blocksPerSide.
     */
    private final int blockSize;
    /**
     * Clamped to 1–10; toString prints this value under the label zoom, not tileZoom.
     */
    private final int worldBlocksPerDisplay;
    private final int updateRateMs;
    private final int cacheSize;
    private final int enemyRange;
    private final int enemyDotSize;
    private final String enemyColor;
    private final int scanIntervalMs;
    private final String playerMarkerColor;
    private final boolean use24HourTime;
    private final MinimapPosition minimapPosition;
    private final TimePosition timePosition;
    private final int marginTop;
    private final int marginBottom;
    private final int marginLeft;
    private final int marginRight;
    private final boolean showCoordinates;
    private final boolean showTime; 
    private final boolean showCompass;
    private final boolean showWaypoints;
    private final boolean showEnemies;
    /**
     * Always equal to displaySizePx; the constructor copies it after that field is set.
     */
    private final int displaySize;
    /**
     * Derived as blocksPerSide squared, for example 1936 for the default of 44.
     */
    private final int totalBlocks;
    /**
     * Derived as enemyRange squared in double, for example 3600.0 for the default range of 60.
     */
    private final double enemyRangeSq;

    // Waila settings
    private final String backgroundColor;
    /**
     * Like every colour field here, holds a "#" followed by exactly 6 or 8 hex digits, or the
     * builder's default for that field.
     */
    private final String textColor;
    private final String borderColor;
    /**
     * Percentage clamped to 0–100 by the builder.
     */
    private final int opacity;
    private final int fontSize;
    private final WailaPosition position;
    private final boolean showIcon;
    private final boolean showProducer;
    private final boolean showPath;
    private final boolean showType;
    /**
     * Clamped to 1–20 by the builder.
     */
    private final int maxRange;
    private final ScanMode scanMode;
    /**
     * Always one of SMALL, MEDIUM or LARGE in upper case.
     */
    private final String wailaSize;
    /**
     * Always ROUNDED or CIRCLE in upper case.
     */
    private final String mapShape;
    private final String mapBorderColor;
    private final int mapBorderThickness;
    private final int cornerRadius;
    private final String cornerFillColor;
    private final boolean showLabels;

    // Visual effects
    private final int pointerFrames;
    private final int pointerSize;

    // Render pipeline (zoom + detail tuning)
    private final int detail;       // 0–100
    private final int tileZoom;     // 1–8
    private final int sharpness;    // 0–100
    /**
     * Derived from sharpness in the constructor rather than set directly; exposed through
     * getTileResolutionCap.
     */
    private final int tilePxCap;    // 128–512
    private final int maskRadius;   // 0–100
    private final boolean showPointer;

    // Visual overlays
    private final boolean showDayNightTint;
    private final boolean enemyFaceIcons;
    private final boolean enemyFaceOutline;
    private final String enemyFaceOutlineColor;
    private final int enemyFaceOutlineThickness;
    private final int waypointMarkerSize;
    private final String hudTextColor;
    private final int hudTextSize;
    private final String nightTintColor;
    private final int nightTintStrength;

    // Compass background
    private final boolean compassBackground;
    private final String compassBackgroundShape;
    private final String compassBackgroundColor;
    /**
     * Clamped to -5..5, so it may be negative.
     */
    private final int compassOffset;
    
    /**
     * Only Builder.build calls this, so every copied value has already passed the builder's clamps
     * and checks; the only work here is deriving the dependent fields.
     */
    private MinimapConfig(Builder builder) {
        this.blocksPerSide = builder.blocksPerSide;
        this.displaySizePx = builder.displaySizePx;
        // Integer division truncates: the defaults give 250 / 44 = 5, and 80 / 60 = 1; Math.max
        // keeps the result at least 1 in case the display is ever smaller than the block count.
        this.blockSize = Math.max(1, builder.displaySizePx / builder.blocksPerSide);
        this.worldBlocksPerDisplay = builder.worldBlocksPerDisplay;
        this.updateRateMs = builder.updateRateMs;
        this.cacheSize = builder.cacheSize;
        this.enemyRange = builder.enemyRange;
        this.enemyDotSize = builder.enemyDotSize;
        this.enemyColor = builder.enemyColor;
        this.scanIntervalMs = builder.scanIntervalMs;
        this.playerMarkerColor = builder.playerMarkerColor;
        this.use24HourTime = builder.use24HourTime;
        this.minimapPosition = builder.minimapPosition;
        this.timePosition = builder.timePosition;
        this.marginTop = builder.marginTop;
        this.marginBottom = builder.marginBottom;
        this.marginLeft = builder.marginLeft;
        this.marginRight = builder.marginRight;
        this.showCoordinates = builder.showCoordinates;
        this.showTime = builder.showTime;
        this.showCompass = builder.showCompass;
        this.showWaypoints = builder.showWaypoints;
        this.showEnemies = builder.showEnemies;

        this.backgroundColor = builder.backgroundColor;
        this.textColor = builder.textColor;
        this.borderColor = builder.borderColor;
        this.opacity = builder.opacity;
        this.fontSize = builder.fontSize;
        this.position = builder.position;
        this.showIcon = builder.showIcon;
        this.showProducer = builder.showProducer;
        this.showPath = builder.showPath;
        this.showType = builder.showType;
        this.maxRange = builder.maxRange;
        this.scanMode = builder.scanMode;
        this.wailaSize = builder.wailaSize;

        this.mapShape = builder.mapShape;
        this.mapBorderColor = builder.mapBorderColor;
        this.mapBorderThickness = builder.mapBorderThickness;
        this.cornerRadius = builder.cornerRadius;
        this.cornerFillColor = builder.cornerFillColor;
        this.showLabels = builder.showLabels;

        this.pointerFrames = builder.pointerFrames;
        this.pointerSize = builder.pointerSize;

        this.detail = builder.detail;
        // Maps detail 0–100 onto 1–8: detail 50 gives 50 * 7 / 100 = 3.5, rounded to 4, so
        // tileZoom is 5; detail 0 gives 1 and detail 100 gives 1 + 7 = 8. Math.min caps the
        // rounded part at 7.
        this.tileZoom = 1 + Math.min(7, Math.round(builder.detail * 7.0f / 100.0f));
        this.sharpness = builder.sharpness;
        // Maps sharpness 0–100 onto 128–512: sharpness 50 gives 0.5 * 384 = 192, so the cap is
        // 320; 0 gives 128 and 100 gives 512.
        this.tilePxCap = 128 + Math.round(builder.sharpness / 100.0f * 384.0f);
        this.maskRadius = builder.maskRadius;
        this.showPointer = builder.showPointer;

        this.showDayNightTint = builder.showDayNightTint;
        this.enemyFaceIcons = builder.enemyFaceIcons;
        this.enemyFaceOutline = builder.enemyFaceOutline;
        this.enemyFaceOutlineColor = builder.enemyFaceOutlineColor;
        this.enemyFaceOutlineThickness = builder.enemyFaceOutlineThickness;
        this.waypointMarkerSize = builder.waypointMarkerSize;
        this.hudTextColor = builder.hudTextColor;
        this.hudTextSize = builder.hudTextSize;
        this.nightTintColor = builder.nightTintColor;
        this.nightTintStrength = builder.nightTintStrength;

        this.compassBackground = builder.compassBackground;
        this.compassBackgroundShape = builder.compassBackgroundShape;
        this.compassBackgroundColor = builder.compassBackgroundColor;
        this.compassOffset = builder.compassOffset;
        // Runs after displaySizePx is assigned, so both fields hold the same number.
        this.displaySize = this.displaySizePx;
        this.totalBlocks = this.blocksPerSide * this.blocksPerSide;
        // The cast comes before the multiply, so the product is computed in double; at the clamped
        // maximum of 200 it is 40000.0.
        this.enemyRangeSq = (double) this.enemyRange * this.enemyRange;
    }
    
    /**
     * Returns a config built purely from the Builder's field initialisers, with all derived fields
     * computed from those defaults.
     */
    public static MinimapConfig createDefault() {
        return new Builder().build();
    }
    
    /**
     * Only settable fields are fed back; blockSize, tileZoom, tilePxCap, displaySize, totalBlocks
     * and enemyRangeSq are recomputed when the new builder is built. blocksPerSide is set before
     * cacheSize, so cacheSize is clamped against the copied block count rather than the default
     * 44. Stored values already meet every clamp and colour pattern, so re-validation leaves them
     * unchanged.
     */
    public Builder toBuilder() {
        return new Builder()
            .blocksPerSide(blocksPerSide)
            .displaySizePx(displaySizePx)
            .worldBlocksPerDisplay(worldBlocksPerDisplay)
            .updateRateMs(updateRateMs)
            .cacheSize(cacheSize)
            .enemyRange(enemyRange)
            .enemyDotSize(enemyDotSize)
            .enemyColor(enemyColor)
            .scanIntervalMs(scanIntervalMs)
            .playerMarkerColor(playerMarkerColor)
            .use24HourTime(use24HourTime)
            .minimapPosition(minimapPosition)
            .timePosition(timePosition)
            .marginTop(marginTop)
            .marginBottom(marginBottom)
            .marginLeft(marginLeft)
            .marginRight(marginRight)
            .showCoordinates(showCoordinates)
            .showTime(showTime)
            .showCompass(showCompass)
            .showWaypoints(showWaypoints)
            .showEnemies(showEnemies)
            .backgroundColor(backgroundColor)
            .textColor(textColor)
            .borderColor(borderColor)
            .opacity(opacity)
            .fontSize(fontSize)
            .position(position)
            .showIcon(showIcon)
            .showProducer(showProducer)
            .showPath(showPath)
            .showType(showType)
            .scanIntervalMs(scanIntervalMs)
            .maxRange(maxRange)
            .scanMode(scanMode)
            .wailaSize(wailaSize)
            .mapShape(mapShape)
            .mapBorderColor(mapBorderColor)
            .mapBorderThickness(mapBorderThickness)
            .cornerRadius(cornerRadius)
            .cornerFillColor(cornerFillColor)
            .showLabels(showLabels)
            .pointerFrames(pointerFrames)
            .pointerSize(pointerSize)
            .detail(detail)
            .sharpness(sharpness)
            .maskRadius(maskRadius)
            .showPointer(showPointer)
            .showDayNightTint(showDayNightTint)
            .enemyFaceIcons(enemyFaceIcons)
            .enemyFaceOutline(enemyFaceOutline)
            .enemyFaceOutlineColor(enemyFaceOutlineColor)
            .enemyFaceOutlineThickness(enemyFaceOutlineThickness)
            .waypointMarkerSize(waypointMarkerSize)
            .hudTextColor(hudTextColor)
            .hudTextSize(hudTextSize)
            .nightTintColor(nightTintColor)
            .nightTintStrength(nightTintStrength)
            .compassBackground(compassBackground)
            .compassBackgroundShape(compassBackgroundShape)
            .compassBackgroundColor(compassBackgroundColor)
            .compassOffset(compassOffset);
    }
    
    public int getBlocksPerSide() { return blocksPerSide; }
    public int getDisplaySizePx() { return displaySizePx; }
    /**
     * Derived value with no matching builder setter; change displaySizePx or blocksPerSide to
     * affect it.
     */
    public int getBlockSize() { return blockSize; }
    public int getWorldBlocksPerDisplay() { return worldBlocksPerDisplay; }
    public int getUpdateRateMs() { return updateRateMs; }
    public int getCacheSize() { return cacheSize; }
    public int getEnemyRange() { return enemyRange; }
    public int getEnemyDotSize() { return enemyDotSize; }
    public String getEnemyColor() { return enemyColor; }
    public int getScanIntervalMs() { return scanIntervalMs; }
    public String getPlayerMarkerColor() { return playerMarkerColor; }
    public boolean getUse24HourTime() { return use24HourTime; }
    public MinimapPosition getMinimapPosition() { return minimapPosition; }
    public TimePosition getTimePosition() { return timePosition; }
    public int getMarginTop() { return marginTop; }
    public int getMarginBottom() { return marginBottom; }
    public int getMarginLeft() { return marginLeft; }
    public int getMarginRight() { return marginRight; }
    public boolean getShowCoordinates() { return showCoordinates; }
    public boolean getShowTime() { return showTime; }
    public boolean getShowCompass() { return showCompass; }
    public boolean getShowWaypoints() { return showWaypoints; }
    public boolean getShowEnemies() { return showEnemies; }
    public int getDisplaySize() { return displaySize; }
    public int getTotalBlocks() { return totalBlocks; }
    public double getEnemyRangeSq() { return enemyRangeSq; }
    public String getBackgroundColor() { return backgroundColor; }
    public String getTextColor() { return textColor; }
    public String getBorderColor() { return borderColor; }
    public int getOpacity() { return opacity; }
    public int getFontSize() { return fontSize; }
    public WailaPosition getPosition() { return position; }
    public boolean getShowIcon() { return showIcon; }
    public boolean getShowProducer() { return showProducer; }
    public boolean getShowPath() { return showPath; }
    public boolean getShowType() { return showType; }
    public int getMaxRange() { return maxRange; }
    public ScanMode getScanMode() { return scanMode; }
    public String getWailaSize() { return wailaSize; }

    public String getMapShape() { return mapShape; }
    public String getMapBorderColor() { return mapBorderColor; }
    public int getMapBorderThickness() { return mapBorderThickness; }
    public int getCornerRadius() { return cornerRadius; }
    public String getCornerFillColor() { return cornerFillColor; }
    public boolean getShowLabels() { return showLabels; }

    public int getPointerFrames() { return pointerFrames; }
    public int getPointerSize() { return pointerSize; }

    public int getDetail() { return detail; }
    /**
     * Derived from detail, so it is always in 1–8.
     */
    public int getTileZoom() { return tileZoom; }
    public int getSharpness() { return sharpness; }
    /**
     * Returns tilePxCap, derived from sharpness and always in 128–512.
     */
    public int getTileResolutionCap() { return tilePxCap; }
    public int getMaskRadius() { return maskRadius; }
    public boolean getShowPointer() { return showPointer; }

    public boolean getShowDayNightTint() { return showDayNightTint; }
    public boolean getEnemyFaceIcons() { return enemyFaceIcons; }
    public boolean getEnemyFaceOutline() { return enemyFaceOutline; }
    public String getEnemyFaceOutlineColor() { return enemyFaceOutlineColor; }
    public int getEnemyFaceOutlineThickness() { return enemyFaceOutlineThickness; }
    public int getWaypointMarkerSize() { return waypointMarkerSize; }
    public String getHudTextColor() { return hudTextColor; }
    public int getHudTextSize() { return hudTextSize; }
    public String getNightTintColor() { return nightTintColor; }
    public int getNightTintStrength() { return nightTintStrength; }

    public boolean getCompassBackground() { return compassBackground; }
    public String getCompassBackgroundShape() { return compassBackgroundShape; }
    public String getCompassBackgroundColor() { return compassBackgroundColor; }
    public int getCompassOffset() { return compassOffset; }
    
    @Override
    public String toString() {
        // Prints blocksPerSide twice to form an NxN size, labels worldBlocksPerDisplay as zoom,
        // and covers only a subset of the fields; colours, margins and overlay settings are not
        // included.
        return String.format("MinimapConfig{size=%dx%d, blockSize=%d, zoom=%d, updateRate=%dms, " +
            "showCoords=%b, showTime=%b, showCompass=%b, showWaypoints=%b, showEnemies=%b | " +
            "waila: pos=%s, opacity=%d, fontSize=%d, scanMs=%d, range=%d, mode=%s}",
            blocksPerSide, blocksPerSide, blockSize, worldBlocksPerDisplay, updateRateMs,
            showCoordinates, showTime, showCompass, showWaypoints, showEnemies,
            position, opacity, fontSize, scanIntervalMs, maxRange, scanMode);
    }
    
    /**
     * Mutable staging object: each setter validates its input right away and returns this, so
     * calls can be chained; build can be called more than once and each call makes a new config
     * from the current values.
     */
    public static class Builder {
        /**
         * Defaults used by createDefault; each already lies inside the range its setter enforces.
         */
        private int blocksPerSide = 44;
        private int displaySizePx = 250;
        private int worldBlocksPerDisplay = 1;
        private int updateRateMs = 1000;
        /**
         * Starts above the default blocksPerSide of 44, so the cacheSize >= blocksPerSide rule
         * holds before any setter runs.
         */
        private int cacheSize = 52;
        private int enemyRange = 60;
        private int enemyDotSize = 6;
        private String enemyColor = "#ff3333";
        private int scanIntervalMs = 500;
        private String playerMarkerColor = "#FF0000";
        private boolean use24HourTime = false;
        private MinimapPosition minimapPosition = MinimapPosition.TOP_RIGHT;
        private TimePosition timePosition = TimePosition.CORNER;
        private int marginTop = 10;
        private int marginBottom = 10;
        private int marginLeft = 10;
        private int marginRight = 10;
        private boolean showCoordinates = true;
        private boolean showTime = true;
        private boolean showCompass = true;
        private boolean showWaypoints = true;
        private boolean showEnemies = false;
        /**
         * An 8-digit colour default; validateColor accepts both 6- and 8-digit forms and does not
         * reorder or interpret the digits.
         */
        private String backgroundColor = "#CC000000";
        private String textColor = "#FFFFFF";
        private String borderColor = "#555555";
        private int opacity = 90;
        private int fontSize = 13;
        private boolean showIcon = true;
        private boolean showProducer = true;
        private boolean showPath = true;
        private boolean showType = true;
        private int maxRange = 6;
        private ScanMode scanMode = ScanMode.BLOCK_AND_ENTITY;
        private WailaPosition position = WailaPosition.BOTTOM_CENTER;
        private String wailaSize = "MEDIUM";
        private String mapShape = "CIRCLE";
        /**
         * Also an 8-digit default, stored exactly as written.
         */
        private String mapBorderColor = "#222222CC";
        private int mapBorderThickness = 0;
        private int cornerRadius = 12;
        private String cornerFillColor = "#00000000";
        private boolean showLabels = true;
        private int pointerFrames = 32;
        private int pointerSize = 18;
        private int detail = 50;
        private int sharpness = 50;
        private int maskRadius = 100;
        private boolean showPointer = true;
        private boolean showDayNightTint = false;
        private boolean enemyFaceIcons = false;
        private boolean enemyFaceOutline = true;
        private String enemyFaceOutlineColor = "#FFFFFF";
        private int enemyFaceOutlineThickness = 1;
        private int waypointMarkerSize = 25;
        private String hudTextColor = "#FFFFFF";
        private int hudTextSize = 11;
        private String nightTintColor = "#0A1230";
        private int nightTintStrength = 35;
        private boolean compassBackground = false;
        private String compassBackgroundShape = "CIRCLE";
        private String compassBackgroundColor = "#000000";
        private int compassOffset = 5;
        
        /**
         * After clamping to 20–60, raises cacheSize if it is now smaller; for example, with the
         * default cacheSize of 52, blocksPerSide(60) also makes cacheSize 60. A smaller block
         * count never lowers cacheSize.
         */
        public Builder blocksPerSide(int v) {
            this.blocksPerSide = clamp(v, 20, 60);
            if (cacheSize < blocksPerSide) cacheSize = blocksPerSide;
            return this;
        }
        public Builder displaySizePx(int v) { this.displaySizePx = clamp(v, 80, 400); return this; }
        public Builder worldBlocksPerDisplay(int v) { this.worldBlocksPerDisplay = clamp(v, 1, 10); return this; }
        public Builder updateRateMs(int v) { this.updateRateMs = clamp(v, 100, 1000); return this; }
        /**
         * The lower bound is the current blocksPerSide, so order matters: with blocksPerSide at
         * 44, cacheSize(30) stores 44, and a later blocksPerSide(20) leaves it at 44.
         */
        public Builder cacheSize(int v) { this.cacheSize = clamp(v, blocksPerSide, 200); return this; }
        public Builder enemyRange(int v) { this.enemyRange = clamp(v, 10, 200); return this; }
        public Builder enemyDotSize(int v) { this.enemyDotSize = clamp(v, 2, 24); return this; }
        /**
         * Invalid or null input does not throw; the field quietly takes the per-field default
         * passed as the second argument, as do all the other colour setters.
         */
        public Builder enemyColor(String v) { this.enemyColor = validateColor(v, "#ff3333"); return this; }
        public Builder scanIntervalMs(int v) { this.scanIntervalMs = clamp(v, 50, 2000); return this; }
        public Builder playerMarkerColor(String v) { this.playerMarkerColor = validateColor(v, "#FF0000"); return this; }
        public Builder use24HourTime(boolean v) { this.use24HourTime = v; return this; }
        /**
         * Null does not clear the value; it resets it to TOP_RIGHT. The position and scanMode
         * setters follow the same pattern with their own defaults.
         */
        public Builder minimapPosition(MinimapPosition v) { this.minimapPosition = v != null ? v : MinimapPosition.TOP_RIGHT; return this; }
        /**
         * Null falls back to CORNER instead of being stored.
         */
        public Builder timePosition(TimePosition v) { this.timePosition = v != null ? v : TimePosition.CORNER; return this; }
        public Builder marginTop(int v) { this.marginTop = clamp(v, 0, 300); return this; }
        public Builder marginBottom(int v) { this.marginBottom = clamp(v, 0, 300); return this; }
        public Builder marginLeft(int v) { this.marginLeft = clamp(v, 0, 300); return this; }
        public Builder marginRight(int v) { this.marginRight = clamp(v, 0, 300); return this; }
        public Builder showCoordinates(boolean v) { this.showCoordinates = v; return this; }
        public Builder showTime(boolean v) { this.showTime = v; return this; }
        public Builder showCompass(boolean v) { this.showCompass = v; return this; }
        public Builder showWaypoints(boolean v) { this.showWaypoints = v; return this; }
        public Builder showEnemies(boolean v) { this.showEnemies = v; return this; }
        public Builder backgroundColor(String v) { this.backgroundColor = validateColor(v, "#CC000000"); return this; }
        public Builder textColor(String v) { this.textColor = validateColor(v, "#FFFFFF"); return this; }
        public Builder borderColor(String v) { this.borderColor = validateColor(v, "#555555"); return this; }
        public Builder opacity(int v) { this.opacity = clamp(v, 0, 100); return this; }
        public Builder fontSize(int v) { this.fontSize = clamp(v, 10, 20); return this; }
        public Builder position(WailaPosition v) { this.position = v != null ? v : WailaPosition.BOTTOM_CENTER; return this; }
        public Builder showIcon(boolean v) { this.showIcon = v; return this; }
        public Builder showProducer(boolean v) { this.showProducer = v; return this; }
        public Builder showPath(boolean v) { this.showPath = v; return this; }
        public Builder showType(boolean v) { this.showType = v; return this; }
        public Builder maxRange(int v) { this.maxRange = clamp(v, 1, 20); return this; }
        public Builder scanMode(ScanMode v) { this.scanMode = v != null ? v : ScanMode.BLOCK_AND_ENTITY; return this; }
        /**
         * Input is trimmed and upper-cased before the check, so " large" stores LARGE; any other
         * word, or null, stores MEDIUM instead of throwing.
         */
        public Builder wailaSize(String v) {
            if (v == null) {
                this.wailaSize = "MEDIUM";
            } else {
                String up = v.trim().toUpperCase();
                this.wailaSize = (up.equals("SMALL") || up.equals("MEDIUM") || up.equals("LARGE")) ? up : "MEDIUM";
            }
            return this;
        }
        /**
         * Same normalisation as wailaSize: "rounded" becomes ROUNDED, while anything other than
         * ROUNDED or CIRCLE, including null, becomes CIRCLE.
         */
        public Builder mapShape(String v) {
            if (v == null) {
                this.mapShape = "CIRCLE";
            } else {
                String up = v.trim().toUpperCase();
                this.mapShape = (up.equals("ROUNDED") || up.equals("CIRCLE")) ? up : "CIRCLE";
            }
            // Always returns the same builder, whichever branch ran.
            return this;
        }
        public Builder mapBorderColor(String v) { this.mapBorderColor = validateColor(v, "#222222CC"); return this; }
        public Builder mapBorderThickness(int v) { this.mapBorderThickness = clamp(v, 0, 12); return this; }
        public Builder cornerRadius(int v) { this.cornerRadius = clamp(v, 0, 64); return this; }
        public Builder cornerFillColor(String v) { this.cornerFillColor = validateColor(v, "#00000000"); return this; }
        public Builder showLabels(boolean v) { this.showLabels = v; return this; }
        public Builder pointerFrames(int v) { this.pointerFrames = clamp(v, 8, 128); return this; }
        public Builder pointerSize(int v) { this.pointerSize = clamp(v, 8, 64); return this; }
        /**
         * Only the raw 0–100 value is stored here; the constructor turns it into tileZoom.
         */
        public Builder detail(int v) { this.detail = clamp(v, 0, 100); return this; }
        /**
         * Only the raw 0–100 value is stored here; the constructor turns it into the tile pixel
         * cap.
         */
        public Builder sharpness(int v) { this.sharpness = clamp(v, 0, 100); return this; }
        public Builder maskRadius(int v) { this.maskRadius = clamp(v, 0, 100); return this; }
        public Builder showPointer(boolean v) { this.showPointer = v; return this; }

        public Builder showDayNightTint(boolean v) { this.showDayNightTint = v; return this; }
        public Builder enemyFaceIcons(boolean v) { this.enemyFaceIcons = v; return this; }
        public Builder enemyFaceOutline(boolean v) { this.enemyFaceOutline = v; return this; }
        public Builder enemyFaceOutlineColor(String v) { this.enemyFaceOutlineColor = validateColor(v, "#FFFFFF"); return this; }
        public Builder enemyFaceOutlineThickness(int v) { this.enemyFaceOutlineThickness = clamp(v, 1, 6); return this; }
        public Builder waypointMarkerSize(int v) { this.waypointMarkerSize = clamp(v, 15, 40); return this; }
        public Builder hudTextColor(String v) { this.hudTextColor = validateColor(v, "#FFFFFF"); return this; }
        public Builder hudTextSize(int v) { this.hudTextSize = clamp(v, 8, 16); return this; }
        public Builder nightTintColor(String v) { this.nightTintColor = validateColor(v, "#0A1230"); return this; }
        public Builder nightTintStrength(int v) { this.nightTintStrength = clamp(v, 0, 100); return this; }

        public Builder compassBackground(boolean v) { this.compassBackground = v; return this; }
        /**
         * Accepts SQUARE or CIRCLE in any case, with surrounding spaces allowed; everything else,
         * including null, falls back to CIRCLE.
         */
        public Builder compassBackgroundShape(String v) {
            if (v == null) {
                this.compassBackgroundShape = "CIRCLE";
            } else {
                String up = v.trim().toUpperCase();
                this.compassBackgroundShape = (up.equals("SQUARE") || up.equals("CIRCLE")) ? up : "CIRCLE";
            }
            return this;
        }
        public Builder compassBackgroundColor(String v) { this.compassBackgroundColor = validateColor(v, "#000000"); return this; }
        /**
         * The range is symmetric around zero, so inputs below -5 store -5 and inputs above 5 store
         * 5.
         */
        public Builder compassOffset(int v) { this.compassOffset = clamp(v, -5, 5); return this; }
        
        /**
         * Checks the cacheSize >= blocksPerSide rule once more right before construction, so the
         * built config keeps it whatever order the setters ran in.
         */
        public MinimapConfig build() {
            if (cacheSize < blocksPerSide) cacheSize = blocksPerSide;
            return new MinimapConfig(this);
        }
        
        /**
         * Pins value into min..max by applying the upper bound first and then the lower; for
         * example clamp(500, 80, 400) gives 400 and clamp(-3, 0, 300) gives 0.
         */
        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
        
        /**
         * Normalises a colour string: null gives the default, and otherwise the value is trimmed,
         * given a leading "#" if it has none, and kept only if it then has exactly 6 or 8 hex
         * digits.
         */
        private static String validateColor(String color, String defaultColor) {
            if (color == null) return defaultColor;
            
            // Trimming comes first, so surrounding spaces neither fail the pattern nor end up in
            // the stored value.
            String trimmed = color.trim();
            // Lets callers pass bare hex such as "ff00aa", which is stored as "#ff00aa"; letter
            // case is preserved.
            if (!trimmed.startsWith("#")) trimmed = "#" + trimmed;
            
            // Both patterns are anchored, so shorthand like "#FFF", 7-digit values or trailing
            // text all fail and fall through to the default.
            if (trimmed.matches("^#[0-9A-Fa-f]{6}$") || trimmed.matches("^#[0-9A-Fa-f]{8}$")) {
                return trimmed;
            }
            
            // Reached for any input that is not null but does not match, for example "red" or
            // "#12345".
            return defaultColor;
        }
    }
}
