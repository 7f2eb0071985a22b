/*
 * Builds the settings-page minimap preview as PNG bytes in one pass through render. render asks
 * terrainFor for a square terrain base, which is either reused or rebuilt pixel by pixel by
 * fillTerrain, with chunkEntry supplying decoded chunk images through chunkCache. The night tint
 * and sample enemies are painted over that base, and the whole square is then cut to the mask
 * shape. The masked square is placed on a canvas padded by PAD on each side, where the border,
 * sample marker, pointer and compass backgrounds are drawn unclipped. The terrain base, enemy icon
 * and marker icon stay in instance fields between calls, so those caches only take effect when one
 * instance is reused across frames.
 */
package com.Calredor.plugin.render;

import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.ui.logic.ColorUtils;
import com.Calredor.plugin.ui.logic.MinimapHudLayout;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * Renders the settings page's minimap preview as a single flat PNG.
 *
 * <p>Terrain is painted from the in-memory chunk images of the {@link WorldMapManager} when
 * available, decoded through a {@link BufferedImageTileCache} keyed by
 * {@link TerrainImageSignature}. Sample enemy markers, the border ring, a sample waypoint
 * marker (the bundled Home.png), the player pointer and the compass backgrounds are
 * composited on top. The canvas is the configured display size plus a fixed padding on each
 * side, and is encoded at reduced quality.
 */
public final class SettingsPreviewRenderer {

    /** Padding in pixels around the map on each side of the canvas. */
    public static final int PAD = 24;
    /** Chunk edge length in blocks. */
    private static final int CHUNK_BLOCKS = 32;
    /**
     * Shift form of dividing by CHUNK_BLOCKS (2^5 = 32); an arithmetic right shift floors negative
     * block coordinates, so block -1 lands in chunk -1, not chunk 0.
     */
    private static final int CHUNK_SHIFT = 5;
    /**
     * Fill for every terrain pixel whose chunk has no in-memory image or failed to decode, and for
     * the whole base when no manager is given.
     */
    private static final int SKY_ARGB = 0xFF87CEEB;
    /**
     * The terrain base is re-rendered after this many milliseconds even when the geometry is
     * unchanged (same center and tile size), so chunks loading in around the preview are
     * picked up.
     */
    private static final int TERRAIN_REFRESH_MS = 2000;
    /** Sample enemy screen positions (normalized offsets from center). */
    private static final double[][] SAMPLE_ENEMIES = {
            {-0.26, -0.12}, {0.13, 0.26}, {-0.08, 0.34},
    };
    /** Sample waypoint marker position (normalized offset from center); the icon is centered on it. */
    private static final double[] SAMPLE_MARKER = {0.22, -0.24};
    /**
     * Role name handed to EnemyIconResolver.resolve to pick the head image used for every sample
     * enemy.
     */
    private static final String SAMPLE_ENEMY_ROLE = "Skeleton";
    /** Encoded PNG quality for the preview frame. */
    private static final float PNG_QUALITY = 0.25f;

    /** Decoded-chunk cache. */
    private final BufferedImageTileCache chunkCache = new BufferedImageTileCache(512);
    /** The unmasked landscape base at displaySize, cached until its signature changes or it expires. */
    private BufferedImage terrain;
    /**
     * Hash of display size, tile pixel size and floored center that produced terrain; a different
     * value forces a rebuild.
     */
    private int terrainSignature;
    /** When {@link #terrain} was last re-rendered (TERRAIN_REFRESH_MS clock). */
    private long terrainRenderedMs;

    /**
     * Lazily read sample waypoint icon; stays null if the resource is missing or unreadable.
     */
    private BufferedImage markerIcon;
    /**
     * Set before the first read attempt, so a missing or unreadable icon is tried only once per
     * instance.
     */
    private boolean markerIconLoaded;
    /**
     * Last built enemy head, possibly null when building failed; reused while enemyIconSignature
     * still matches.
     */
    private BufferedImage enemyIcon;
    /**
     * Hash of icon size, outline thickness and outline color that enemyIcon was built for.
     */
    private int enemyIconSignature;

    /**
     * Composites the whole preview frame: terrain → night tint → enemies → mask, then on the
     * padded canvas the border ring, sample marker, pointer and compass backgrounds. Returns
     * encoded PNG bytes.
     */
    public byte[] render(MinimapConfig c, WorldMapManager mgr,
                         double cx, double cz, float arrowYaw) {
        // The display size is the side of the masked square; the padded canvas adds PAD on each
        // side further down.
        int size = c.getDisplaySize();
        // Square base for the masked layers; the border and markers then draw on the padded canvas.
        BufferedImage ground = terrainFor(c, mgr, cx, cz);
        BufferedImage map = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D m = smooth(map);
        try {
            m.drawImage(ground, 0, 0, null);
            // Night tint over the daylight base.
            if (c.getShowDayNightTint()) {
                // Strength is a percentage scaled to 0–255 with integer division, e.g. 50 gives
                // 50*255/100 = 127.
                int alpha = c.getNightTintStrength() * 255 / 100;
                // The parsed color's own alpha is masked off so only the strength above sets the
                // tint's opacity.
                int rgb = ColorUtils.parseHexColorArgb(c.getNightTintColor(), 0xFF0A1230) & 0xFFFFFF;
                m.setColor(new Color((alpha << 24) | rgb, true));
                m.fillRect(0, 0, size, size);
            }
            if (c.getShowEnemies()) {
                // Enemies are drawn before the mask so samples near the edge are cut by the same
                // shape as the terrain.
                drawEnemies(m, c, size);
            }
            // DstIn keeps each existing pixel scaled by the mask pixel's alpha, so everything
            // outside the mask shape turns transparent; it has to come after every layer that
            // should be clipped.
            m.setComposite(AlphaComposite.DstIn);
            m.drawImage(maskImage(size, c.getMaskRadius()), 0, 0, null);
        } finally {
            m.dispose();
        }

        // Drawing the map at offset PAD leaves room for the layers drawn next without the mask,
        // e.g. size 200 gives a 248 px canvas.
        final int canvasSize = size + PAD * 2;
        BufferedImage canvas = new BufferedImage(canvasSize, canvasSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(canvas);
        try {
            g.drawImage(map, PAD, PAD, null);
            drawBorder(g, c, size);
            if (c.getShowWaypoints()) {
                drawSampleMarker(g, c, size);
            }
            if (c.getShowPointer()) {
                int argb = ColorUtils.parseHexColorArgb(c.getPlayerMarkerColor(), 0xFFFF3333);
                int half = c.getPointerSize() / 2;
                // A child context keeps the translation from affecting later drawing on g; it is
                // disposed right after use.
                Graphics2D p = (Graphics2D) g.create();
                // Places the pointer box so its center sits on the map center, e.g. size 200 and
                // pointer 16 put its top-left at 24 + 100 - 8 = 116.
                p.translate(PAD + size / 2 - half, PAD + size / 2 - half);
                MinimapRenderer.paintPointer(p, c.getPointerSize(), argb, 0xFF000000, arrowYaw);
                p.dispose();
            }

            // Only the backgrounds are drawn here; nothing in this class draws the compass letters
            // themselves.
            if (c.getShowCompass() && c.getCompassBackground()) {
                drawCompassBackgrounds(g, c, size);
            }
        } finally {
            g.dispose();
        }
        // Encode below full quality (see PNG_QUALITY).
        return MinimapRenderer.encodePng(canvas, PNG_QUALITY);
    }

    /**
     * Square landscape-only base at displaySize, filled with sky where no chunk image is in
     * memory. Cached until the signature (size, tile size, floored center) changes or
     * TERRAIN_REFRESH_MS passes.
     */
    private BufferedImage terrainFor(MinimapConfig c, WorldMapManager mgr, double cx, double cz) {
        int size = c.getDisplaySize();
        // Tile pixel size follows the HUD settings, e.g. 64 blocks per side, block size 2 and zoom
        // 5 give 64*2*5/5 = 128 px; the max keeps it at least 1 so pixels per block stays positive
        // for the divisions in fillTerrain.
        int tilePx = Math.max(1, c.getBlocksPerSide() * c.getBlockSize() * c.getTileZoom() / 5);
        // Flooring the center means sub-block movement reuses the cached base, while moving into
        // another block, resizing or zooming changes the signature.
        int signature = Objects.hash(size, tilePx, (int) Math.floor(cx), (int) Math.floor(cz));
        // Identical signature but expired → fall through and re-render.
        long now = System.currentTimeMillis();
        // Reuse needs an existing base, a matching signature and an age below TERRAIN_REFRESH_MS;
        // the age check lets newly loaded chunks appear without any movement.
        if (terrain != null && signature == terrainSignature
                && now - terrainRenderedMs < TERRAIN_REFRESH_MS) {
            return terrain;
        }

        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // Writes go straight into the image's backing int array instead of per-pixel setRGB calls;
        // a TYPE_INT_ARGB image created this way is backed by a DataBufferInt.
        int[] px = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
        Arrays.fill(px, SKY_ARGB);
        if (mgr != null) {
            // A tile spans 128 blocks.
            double ppb = tilePx / (double) TerrainTileGrid.TILE_BLOCKS;
            fillTerrain(px, size, ppb, cx, cz, mgr);
        }
        // Base, signature and timestamp are stored together, so calls within the refresh window
        // return this same image.
        terrain = out;
        terrainSignature = signature;
        terrainRenderedMs = now;
        return out;
    }

    /**
     * Per-pixel terrain fill: world position = center + offset/px-per-block, chunk =
     * floor/32, pixel sampled straight out of the decoded chunk. Chunks not in memory
     * keep the sky fill.
     */
    private void fillTerrain(int[] px, int size, double ppb, double cx, double cz,
                             WorldMapManager mgr) {
        // Each pixel samples the block under its center, e.g. size 200 and ppb 2 map column 0 to
        // cx + (0.5 - 100)/2 = cx - 49.75 before flooring.
        double half = size / 2.0;
        // Last-chunk memo: consecutive pixels usually fall in the same chunk, so the
        // previous lookup (including misses) is reused.
        int lastChunkX = Integer.MIN_VALUE;
        int lastChunkZ = Integer.MIN_VALUE;
        BufferedImageTileCache.Entry entry = null;
        for (int y = 0; y < size; y++) {
            int wz = (int) Math.floor(cz + (y + 0.5 - half) / ppb);
            // Row values are computed once per row; masking keeps the low five bits, so block -1
            // gives local Z 31 inside chunk -1.
            int chunkZ = wz >> CHUNK_SHIFT;
            int localZ = wz & (CHUNK_BLOCKS - 1);
            for (int x = 0; x < size; x++) {
                int wx = (int) Math.floor(cx + (x + 0.5 - half) / ppb);
                int chunkX = wx >> CHUNK_SHIFT;
                // A lookup happens only when the chunk changes, and a null result is remembered
                // too, so a missing chunk is not queried again until the scan leaves it.
                if (chunkX != lastChunkX || chunkZ != lastChunkZ) {
                    entry = chunkEntry(mgr, chunkX, chunkZ);
                    lastChunkX = chunkX;
                    lastChunkZ = chunkZ;
                }
                if (entry == null || entry.pixels == null) {
                    continue;
                }
                // Local block coordinates scale to the chunk image's own size, e.g. local X 10 in
                // a 64 px wide image reads column 10*64/32 = 20.
                int sx = ((wx & (CHUNK_BLOCKS - 1)) * entry.width) / CHUNK_BLOCKS;
                int sy = (localZ * entry.height) / CHUNK_BLOCKS;
                px[y * size + x] = entry.pixels[sy * entry.width + sx];
            }
        }
    }

    /** Null for chunks not in memory or failing to decode. */
    private BufferedImageTileCache.Entry chunkEntry(WorldMapManager mgr, int chunkX, int chunkZ) {
        try {
            MapImage img = mgr.getImageIfInMemory(chunkX, chunkZ);
            if (img == null) {
                return null;
            }
            // Decoding goes through chunkCache, keyed by chunk position with the image's signature
            // passed along.
            return chunkCache.getOrBuild(chunkX, chunkZ, img, TerrainImageSignature.of(img));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Sample enemy heads with the configured outline color and thickness baked at icon size,
        or flat dots when face icons are off or unavailable. */
    private void drawEnemies(Graphics2D g, MinimapConfig c, int size) {
        // Dot diameter never drops below 2 px.
        int dot = Math.max(2, c.getEnemyDotSize());
        // The head is twice the dot size but at least 12 px, e.g. dot 4 gives 12 and dot 10 gives
        // 20; a null icon switches every sample to flat dots.
        BufferedImage icon = c.getEnemyFaceIcons() ? enemyIconFor(c, Math.max(12, dot * 2)) : null;
        for (double[] at : SAMPLE_ENEMIES) {
            // Offsets are fractions of the map size, so {-0.26, -0.12} on a 200 px map lands at
            // (48, 76).
            int x = (int) (size / 2.0 + at[0] * size);
            int y = (int) (size / 2.0 + at[1] * size);
            if (icon != null) {
                g.drawImage(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2, null);
            } else {
                g.setColor(new Color(ColorUtils.parseHexColorArgb(c.getEnemyColor(), 0xFFFF3333), true));
                g.fill(new Ellipse2D.Float(x - dot / 2f, y - dot / 2f, dot, dot));
            }
        }
    }

    /** Memoized outlined enemy head — rebuilt only when size/outline settings change. */
    private BufferedImage enemyIconFor(MinimapConfig c, int iconSize) {
        // Outline off is encoded as thickness 0, so toggling it changes the signature even when
        // the thickness setting is unchanged.
        int outlineThickness = c.getEnemyFaceOutline() ? c.getEnemyFaceOutlineThickness() : 0;
        int outlineArgb = ColorUtils.parseHexColorArgb(c.getEnemyFaceOutlineColor(), 0xFFFFFFFF);
        int signature = Objects.hash(iconSize, outlineThickness, outlineArgb);
        if (enemyIcon != null && signature == enemyIconSignature) {
            return enemyIcon;
        }
        BufferedImage decoded = null;
        try {
            String name = EnemyIconResolver.resolve(SAMPLE_ENEMY_ROLE);
            byte[] blob = name != null ? EnemyIconResolver.blobFor(name) : null;
            byte[] png = blob != null
                    ? MinimapRenderer.renderOutlinedIcon(blob, iconSize, outlineArgb, outlineThickness)
                    : null;
            if (png != null) {
                decoded = ImageIO.read(new ByteArrayInputStream(png));
            }
        } catch (IOException | RuntimeException ignored) {
            // No icon available — flat dots fill in.
        }
        // A failed build is cached as null under the current signature, so it is not retried until
        // size or outline settings change.
        enemyIcon = decoded;
        enemyIconSignature = signature;
        return decoded;
    }

    /**
     * Decorative border: a stroke of twice the thickness centered on the mask path, clipped
     * to the map rect so only the inner half is visible. Round caps and joins.
     */
    private void drawBorder(Graphics2D g, MinimapConfig c, int size) {
        int thickness = c.getMapBorderThickness();
        // Zero or negative thickness draws no border.
        if (thickness <= 0) {
            return;
        }
        Graphics2D b = (Graphics2D) g.create();
        try {
            // Clipping to the map square keeps the doubled stroke from spilling into the padding.
            b.clipRect(PAD, PAD, size, size);
            b.setColor(new Color(ColorUtils.parseHexColorArgb(c.getMapBorderColor(), 0xCC222222), true));
            b.setStroke(new BasicStroke(thickness * 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The origin is PAD and the arc uses the same percent rule as maskImage, so the border
            // follows the mask outline, e.g. mask radius 50 on 200 px gives a 100 px arc.
            b.draw(shape(PAD, PAD, size, c.getMaskRadius() / 100f * size));
        } finally {
            b.dispose();
        }
    }

    /** A sample waypoint marker (the bundled Home.png), centered on SAMPLE_MARKER. */
    private void drawSampleMarker(Graphics2D g, MinimapConfig c, int size) {
        BufferedImage icon = markerIcon();
        if (icon == null) {
            return;
        }
        int sz = c.getWaypointMarkerSize();
        // The icon is scaled to the configured marker size and centered on SAMPLE_MARKER, e.g. a
        // 200 px map and size 20 put its left edge at 24 + 144 - 10 = 158.
        int x = PAD + (int) (size / 2.0 + SAMPLE_MARKER[0] * size) - sz / 2;
        int y = PAD + (int) (size / 2.0 + SAMPLE_MARKER[1] * size) - sz / 2;
        g.drawImage(icon, x, y, sz, sz, null);
    }

    /**
     * Loads the bundled marker from the classpath once and afterwards returns the stored image, or
     * null when it could not be read.
     */
    private BufferedImage markerIcon() {
        if (!markerIconLoaded) {
            markerIconLoaded = true;
            try (InputStream in = SettingsPreviewRenderer.class.getResourceAsStream(
                    "/Common/UI/Custom/Hud/Images/Home.png")) {
                if (in != null) {
                    markerIcon = ImageIO.read(in);
                }
            } catch (IOException ignored) {
                // No marker icon — the preview renders without it.
            }
        }
        return markerIcon;
    }

    /**
     * Circular or square background behind each of the four compass letters, centered on the
     * letter's slot.
     */
    private void drawCompassBackgrounds(Graphics2D g, MinimapConfig c, int size) {
        int small = MinimapHudLayout.smallFontSize(c.getHudTextSize());
        // Each letter slot is a square two pixels larger than the small font size.
        int box = small + 2;
        int edge = MinimapHudLayout.compassEdge(c.getCompassOffset(), box);
        // mid centers a slot along an axis, edge is its inset from the near side and far the
        // mirrored inset from the opposite side.
        int mid = (size - box) / 2;
        int far = size - box - edge;
        int bg = MinimapHudLayout.compassBgSize(c.getHudTextSize());
        // Any shape value other than SQUARE in any letter case, including null, gives circles.
        boolean round = !"SQUARE".equalsIgnoreCase(c.getCompassBackgroundShape());
        g.setColor(new Color(ColorUtils.parseHexColorArgb(c.getCompassBackgroundColor(), 0xFF000000), true));
        int[][] letters = { {mid, edge}, {mid, far}, {edge, mid}, {far, mid} }; // N S W E
        for (int[] at : letters) {
            // The bg-sized background is centered on the slot's center, so it may be larger or
            // smaller than the slot.
            int x = PAD + at[0] + box / 2 - bg / 2;
            int y = PAD + at[1] + box / 2 - bg / 2;
            if (round) {
                g.fill(new Ellipse2D.Float(x, y, bg, bg));
            } else {
                g.fillRect(x, y, bg, bg);
            }
        }
    }

    /** The minimap mask at {@code size} px. */
    private static BufferedImage maskImage(int size, int maskRadius) {
        // Only this image's alpha matters to the DstIn composite in render: opaque inside the
        // shape, transparent outside, partial along the antialiased edge.
        BufferedImage mask = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(mask);
        try {
            g.setColor(Color.WHITE);
            // Inset slightly so the antialiased mask edge stays inside the image.
            g.fill(shape(2f, 2f, size - 3f, maskRadius / 100f * size));
        } finally {
            g.dispose();
        }
        return mask;
    }

    /** Circle when the arc diameter reaches the span, rounded square below. */
    private static Shape shape(float x, float y, float span, float arcDiameter) {
        // Mask radius 100 makes the arc equal the size, so the shape is a full circle; for the
        // mask, whose span is size - 3, an arc just short of size already gives a circle.
        return arcDiameter >= span
                ? new Ellipse2D.Float(x, y, span, span)
                : new RoundRectangle2D.Float(x, y, span, span, arcDiameter, arcDiameter);
    }

    /**
     * Every canvas here gets antialiasing and bilinear interpolation; the caller owns the returned
     * context and has to dispose it.
     */
    private static Graphics2D smooth(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        return g;
    }

}
