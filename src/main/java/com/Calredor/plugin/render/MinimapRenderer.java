package com.Calredor.plugin.render;

import com.Calredor.plugin.external.MinimapMobLayerApi;
import com.Calredor.plugin.external.MinimapPlayerLayerApi;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Pure-Java rasterizer for minimap tiles, icons and overlays. Every helper
 * draws into a {@link BufferedImage} on the calling thread and returns the
 * result encoded as PNG.
 *
 * <p>The {@code targetPx} parameter of {@link #renderTileAt} is the side
 * length of the output PNG: one chunk = {@code targetPx / 4} pixels, one
 * tile = {@code targetPx} pixels.</p>
 */
public final class MinimapRenderer {
    /**
     * TILE_BLOCKS equals CHUNK_BLOCKS × CHUNKS_PER_TILE (32 × 4 = 128), and 2 to the power
     * CHUNK_SHIFT is 32.
     */
    private static final int CHUNK_BLOCKS = 32;
    private static final int CHUNK_SHIFT = 5;
    private static final int TILE_BLOCKS = 128;
    private static final int CHUNKS_PER_TILE = 4;
    /** Sky-blue backdrop colour for tile quadrants without terrain. */
    private static final int SKY_ARGB = 0xFF87CEEB;

    /**
     * Static helpers only, so no instances are created.
     */
    private MinimapRenderer() {}

    /**
     * Per-thread reusable canvas for {@link #renderTileAt}. When the canvas has
     * to change size (different targetPx) the previous image is dropped and a
     * fresh allocation takes its place; otherwise the same image is reused for
     * every tile that thread renders.
     */
    private static final ThreadLocal<BufferedImage> TILE_CANVAS = new ThreadLocal<>();

    /**
     * Compose a {@value #CHUNKS_PER_TILE}×{@value #CHUNKS_PER_TILE} chunk ring
     * (= one {@value #TILE_BLOCKS}×{@value #TILE_BLOCKS} block tile) by blitting
     * each chunk's image into its quadrant of the output, nearest-neighbour
     * scaled to fill that quadrant at {@code targetPx} resolution.
     *
     * <p>Returns {@code null} when no chunk in the ring produced terrain.</p>
     */
    public static byte[] renderTileAt(WorldMapManager mgr, int tileX, int tileZ, int targetPx,
                                      BufferedImageTileCache cache,
                                      boolean antiAlias) {
        // Non-positive sizes fall back to 128 pixels, one pixel per block.
        if (targetPx <= 0) targetPx = TILE_BLOCKS;

        // The canvas is reused per thread. It is never handed out, only encoded before return, so
        // the next tile on the same thread can overwrite it.
        BufferedImage canvas = TILE_CANVAS.get();
        if (canvas == null || canvas.getWidth() != targetPx || canvas.getHeight() != targetPx) {
            canvas = new BufferedImage(targetPx, targetPx, BufferedImage.TYPE_INT_ARGB);
            TILE_CANVAS.set(canvas);
        }
        int[] out = ((DataBufferInt) canvas.getRaster().getDataBuffer()).getData();
        // Sky-blue tile backdrop; quadrants without terrain keep this colour.
        Arrays.fill(out, SKY_ARGB);

        boolean anyTerrain = false;
        // Chunk indices are tile index × 4, which also holds for negative tiles. For example,
        // tileX = -1 covers chunks -4 to -1.
        int baseChunkX = tileX * CHUNKS_PER_TILE;
        int baseChunkZ = tileZ * CHUNKS_PER_TILE;
        for (int rz = 0; rz < CHUNKS_PER_TILE; rz++) {
            // Edges are computed as multiply-then-divide, so the four quadrants tile the output
            // exactly with no gap or overlap. For example, targetPx = 130 gives edges 0, 32, 65,
            // 97, 130, so the quadrants are 32, 33, 32 and 33 pixels wide.
            int dstY0 = rz * targetPx / CHUNKS_PER_TILE;
            int dstY1 = (rz + 1) * targetPx / CHUNKS_PER_TILE;
            for (int rx = 0; rx < CHUNKS_PER_TILE; rx++) {
                int dstX0 = rx * targetPx / CHUNKS_PER_TILE;
                int dstX1 = (rx + 1) * targetPx / CHUNKS_PER_TILE;
                try {
                    MapImage img = mgr.getImageIfInMemory(baseChunkX + rx, baseChunkZ + rz);
                    if (img == null || img.packedIndices == null || img.packedIndices.length == 0) continue;
                    int sig = TerrainImageSignature.of(img);
                    // A zero signature is treated as no terrain for this chunk.
                    if (sig == 0) continue;
                    BufferedImageTileCache.Entry entry = cache.getOrBuild(
                            baseChunkX + rx, baseChunkZ + rz, img, sig);
                    if (entry == null || entry.pixels == null) continue;
                    anyTerrain = true;
                    // Nearest-neighbour scale the chunk into its quadrant.
                    blitNearest(out, targetPx, targetPx,
                            dstX0, dstY0, dstX1 - dstX0, dstY1 - dstY0,
                            entry.pixels, entry.width, entry.height,
                            0, 0, entry.width, entry.height);
                } catch (Throwable ignored) {
                    // Per-chunk failure leaves that quadrant as sky-blue
                    // and lets the other chunks render.
                }
            }
        }

        // Null means "no terrain at all". An encoding failure returns an empty array instead.
        if (!anyTerrain) return null;

        return encodePng(canvas);
    }

    /**
     * Iterates the 16 chunks of a tile ring and returns the XOR of their
     * non-zero {@link TerrainImageSignature#of signatures}. Returns {@code 0}
     * when no chunk contributes a signature.
     */
    public static int tileSignature(WorldMapManager mgr, int tileX, int tileZ) {
        // This is the same 4×4 chunk ring that renderTileAt reads, so the signature follows the
        // same inputs.
        int baseChunkX = tileX * CHUNKS_PER_TILE;
        int baseChunkZ = tileZ * CHUNKS_PER_TILE;
        // XOR is order-independent, so the loop order does not affect the result.
        int combined = 0;
        for (int rz = 0; rz < CHUNKS_PER_TILE; rz++) {
            for (int rx = 0; rx < CHUNKS_PER_TILE; rx++) {
                try {
                    MapImage img = mgr.getImageIfInMemory(baseChunkX + rx, baseChunkZ + rz);
                    if (img != null) {
                        int s = TerrainImageSignature.of(img);
                        if (s != 0) combined ^= s;
                    }
                } catch (Throwable ignored) {
                    // Skip just this chunk.
                }
            }
        }
        return combined;
    }

    /**
     * Nearest-neighbour integer blit. {@code srcW}/{@code srcH} describe the
     * source raster; {@code srcX/srcY/srcWidth/srcHeight} the sub-rectangle
     * we are sampling from. Values outside destination bounds are clipped.
     * Source pixels are copied as-is.
     */
    private static void blitNearest(int[] dst, int dstW, int dstH,
                                    int dstX, int dstY, int dstWidth, int dstHeight,
                                    int[] src, int srcW, int srcH,
                                    int srcX, int srcY, int srcWidth, int srcHeight) {
        if (dstWidth <= 0 || dstHeight <= 0 || srcWidth <= 0 || srcHeight <= 0) return;
        final int x0 = Math.max(0, dstX);
        final int y0 = Math.max(0, dstY);
        final int x1 = Math.min(dstW, dstX + dstWidth);
        final int y1 = Math.min(dstH, dstY + dstHeight);
        if (x1 <= x0 || y1 <= y0) return;

        // Fixed-point stepping with 16 fractional bits.
        final int FP_SHIFT = 16;
        // Step is source pixels per destination pixel in 16.16 fixed point, widened to long so the
        // shift cannot overflow. For example, a 32-pixel source into 64 pixels gives 32768 (0.5),
        // so each source pixel is written twice.
        final long stepX = (((long) srcWidth) << FP_SHIFT) / dstWidth;
        final long stepY = (((long) srcHeight) << FP_SHIFT) / dstHeight;
        // Start the source position as many steps in as the rows clipped off the top. With dstY =
        // -3 sampling begins three steps into the source instead of at srcY.
        long syFp = ((long) srcY << FP_SHIFT) + ((y0 - dstY) * stepY);
        for (int dy = y0; dy < y1; dy++) {
            int sy = (int) (syFp >> FP_SHIFT);
            // Clamping keeps rounding or an oversized sub-rectangle from indexing past the last
            // source row or column.
            if (sy < 0) sy = 0; else if (sy >= srcH) sy = srcH - 1;
            int dstRow = dy * dstW;
            int srcRow = sy * srcW;
            long sxFp = ((long) srcX << FP_SHIFT) + ((x0 - dstX) * stepX);
            for (int dx = x0; dx < x1; dx++) {
                int sx = (int) (sxFp >> FP_SHIFT);
                if (sx < 0) sx = 0; else if (sx >= srcW) sx = srcW - 1;
                dst[dstRow + dx] = src[srcRow + sx];
                sxFp += stepX;
            }
            syFp += stepY;
        }
    }

    /**
     * Per-thread reusable byte buffer for PNG output. The buffer is reset
     * (not reallocated) between calls.
     */
    private static final ThreadLocal<ByteArrayOutputStream> ENCODE_BUF =
            ThreadLocal.withInitial(() -> new ByteArrayOutputStream(32 * 1024));

    /**
     * Per-thread cached PNG {@link ImageWriter}, so the writer lookup is paid
     * once per thread instead of once per encode. {@code null} when no PNG
     * writer is registered.
     */
    private static final ThreadLocal<ImageWriter> PNG_WRITER =
            ThreadLocal.withInitial(() -> {
                Iterator<ImageWriter> it =
                        ImageIO.getImageWritersByFormatName("PNG");
                // Null here sends encodePng to its ImageIO.write fallback.
                if (!it.hasNext()) return null;
                return it.next();
            });

    private static byte[] encodePng(BufferedImage image) {
        return encodePng(image, 1.0f);
    }

    static byte[] encodePng(BufferedImage image, float quality) {
        // Each thread has its own writer because setOutput makes the writer stateful.
        ImageWriter writer = PNG_WRITER.get();
        // Only reached when no PNG writer was found in this thread's lookup.
        if (writer == null) {
            // No cached PNG writer: fall back to the static ImageIO path.
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
                ImageIO.write(image, "PNG", baos);
                return baos.toByteArray();
            } catch (IOException e) {
                // Failures yield a zero-length array, never null.
                return new byte[0];
            }
        }
        ByteArrayOutputStream baos = ENCODE_BUF.get();
        // Reset keeps the grown capacity. toByteArray returns a copy, so the returned bytes do not
        // alias the reused buffer.
        baos.reset();
        byte[] bs;
        // The stream is closed by try-with-resources before the finally block detaches it from the
        // writer.
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
            writer.setOutput(ios);
            ImageWriteParam p = writer.getDefaultWriteParam();
            // Explicit compression with the writer's first compression type
            // at the given quality, when the writer supports compression.
            if (p.canWriteCompressed()) {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                String[] types = p.getCompressionTypes();
                if (types != null && types.length > 0) {
                    p.setCompressionType(types[0]);
                }
                p.setCompressionQuality(quality);
            }
            // No stream metadata, thumbnails or image metadata are written.
            writer.write(null, new IIOImage(image, null, null), p);
            bs = baos.toByteArray();
        } catch (IOException e) {
            // Return an empty payload rather than propagate.
            return new byte[0];
        } finally {
            // Don't leave the writer pinned to our reusable buffer's
            // ImageOutputStream.
            writer.setOutput(null);
        }
        return bs;
    }

    // ============================================================
    //                  ICON HELPERS
    // ------------------------------------------------------------
    // Small stateless offscreen renderers for pointer frames,
    // masks, solid squares, icons and dots. Safe to call from
    // any thread.
    // ============================================================

    /**
     * Render an upward-pointing arrow centered on a {@code sizePx × sizePx}
     * transparent canvas. Filled with {@code colorArgb}, outlined with
     * {@code outlineArgb} at a stroke width of {@code max(1, sizePx / 16)}.
     * The arrow tip points at -Y; {@code yawRadians} rotates around canvas
     * center, with 0 = tip-up.
     */
    public static byte[] renderPointerFrame(int sizePx, int colorArgb, int outlineArgb, float yawRadians) {
        if (sizePx < 4) sizePx = 4;
        BufferedImage canvas = new BufferedImage(sizePx, sizePx, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        try {
            paintPointer(g, sizePx, colorArgb, outlineArgb, yawRadians);
        } finally {
            g.dispose();
        }
        return encodePng(canvas);
    }

    /**
     * Draws the pointer arrow of {@link #renderPointerFrame} into the {@code sizePx × sizePx} box
     * at the origin of {@code g}.
     */
    public static void paintPointer(Graphics2D g, int sizePx, int colorArgb, int outlineArgb, float yawRadians) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        double cx = sizePx / 2.0;
        double cy = sizePx / 2.0;
        // The farthest vertex is about 1.06 × r, roughly 0.45 × sizePx from centre. This keeps
        // the arrow inside the canvas at any yaw.
        double r = sizePx * 0.42;

        AffineTransform old = g.getTransform();
        g.translate(cx, cy);
        g.rotate(yawRadians);

        Path2D.Double arrow = new Path2D.Double();
        arrow.moveTo(0, -r);          // tip up
        arrow.lineTo(r * 0.72, r * 0.78);
        arrow.lineTo(0, r * 0.32);    // notch
        arrow.lineTo(-r * 0.72, r * 0.78);
        arrow.closePath();

        g.setColor(new Color(colorArgb, true));
        g.fill(arrow);
        // The stroke is one sixteenth of the canvas side, but at least 1. For example, 32
        // pixels gives a 2-pixel stroke.
        g.setStroke(new BasicStroke(Math.max(1f, sizePx / 16f),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(outlineArgb, true));
        g.draw(arrow);
        // Restore the transform so nothing later uses the rotated coordinates.
        g.setTransform(old);
    }

    /**
     * Render a transparent-corner mask of {@code size × size}: an opaque
     * white shape on a transparent background. {@code maskRadius} is the
     * corner arc diameter as a percentage of {@code size} (clamped to
     * 0–100); 0 → square, 100 → circle.
     */
    public static byte[] renderCircleMask(int size, int maskRadius) {
        // Side is at least 8 and the percentage is clamped to 0–100.
        if (size < 8) size = 8;
        if (maskRadius < 0) maskRadius = 0;
        if (maskRadius > 100) maskRadius = 100;
        BufferedImage canvas = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Wipe to alpha-0 first.
            g.setComposite(AlphaComposite.Src);
            // The Src composite makes this transparent fill replace pixels. Under SrcOver it would
            // change nothing.
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, size, size);
            // Opaque pixels = the visible region of the mask.
            g.setColor(Color.WHITE);
            float inset = 2f;
            // 2 px inset at the top-left, 1 px at the bottom-right.
            float span = size - inset - 1f;
            // For example, maskRadius 50 at size 64 gives a 32-pixel arc. Only 100 reaches the
            // full side and switches to the ellipse.
            float arcDiameter = (maskRadius / 100f) * size;
            if (arcDiameter >= size) {
                // Full circle: use an ellipse so the corners are fully
                // transparent.
                g.fill(new Ellipse2D.Float(inset, inset, span, span));
            } else {
                g.fill(new RoundRectangle2D.Float(inset, inset, span, span,
                        arcDiameter, arcDiameter));
            }
        } finally {
            g.dispose();
        }
        return encodePng(canvas);
    }

    /**
     * Solid {@code size × size} colour square.
     */
    public static byte[] renderSolid(int size, int argb) {
        if (size < 1) size = 1;
        BufferedImage canvas = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        int[] buf = ((DataBufferInt) canvas.getRaster().getDataBuffer()).getData();
        Arrays.fill(buf, argb);
        return encodePng(canvas);
    }

    /**
     * Bake an icon into a {@code size × size} PNG with an optional dilated
     * outline behind it.
     *
     * <p>The icon is drawn scaled to {@code (size - 2*t)} and centred, where
     * {@code t} is the clamped {@code thickness} when {@code outlineArgb} has
     * non-zero alpha and 0 otherwise. When outlined, the icon's alpha
     * silhouette is dilated by {@code t} pixels in {@code outlineArgb} and
     * the icon is drawn on top.</p>
     *
     * <p>Returns {@code null} when {@code iconPng} is null/empty, fails to
     * decode, or {@code size} is below 8.</p>
     */
    public static byte[] renderOutlinedIcon(byte[] iconPng, int size, int outlineArgb, int thickness) {
        if (iconPng == null || iconPng.length == 0) return null;
        if (size < 8) return null;
        BufferedImage icon;
        try {
            icon = ImageIO.read(new ByteArrayInputStream(iconPng));
        } catch (IOException e) {
            return null;
        }
        if (icon == null) return null;
        // Only the alpha byte decides outlining. For example, 0x00FF0000 draws no outline.
        boolean outlined = (outlineArgb >>> 24) != 0;
        // Outline band thickness: clamped to avoid swallowing the icon
        // entirely on small sizes.
        int t = outlined ? clampOutline(size, thickness) : 0;
        int inner = size - 2 * t;

        // Scale the source icon into the inner region.
        BufferedImage content = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = content.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The icon is drawn inside a t-pixel ring left free for the outline. For size 32 and t
            // = 4 it is scaled to 24×24 at (4, 4).
            g.drawImage(icon, t, t, inner, inner, null);
        } finally {
            g.dispose();
        }

        return encodePng(outlined ? outlineComposite(content, t, outlineArgb) : content);
    }

    private static int clampOutline(int size, int requested) {
        // The band is at least 1 and at most size / 4. For size 32, a request of 10 gives 8 and a
        // request of 0 gives 1. This keeps the inner icon at least half the canvas side.
        return Math.max(1, Math.min(requested, size / 4));
    }

    /**
     * Per-pixel multiply blend. {@code out.channel = icon.channel ×
     * tint.channel / 255}, alpha preserved from the source; fully
     * transparent pixels are left untouched. The tint's own alpha is
     * ignored. Returns {@code null} when {@code iconPng} is null/empty or
     * fails to decode.
     */
    public static byte[] renderTintedIcon(byte[] iconPng, int tintArgb) {
        if (iconPng == null || iconPng.length == 0) return null;
        BufferedImage icon;
        try {
            icon = ImageIO.read(new ByteArrayInputStream(iconPng));
        } catch (IOException e) {
            return null;
        }
        if (icon == null) return null;
        int w = icon.getWidth();
        int h = icon.getHeight();
        BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        try {
            // Redrawing into a TYPE_INT_ARGB canvas converts whatever format was decoded, so the
            // int[] pixel access below is valid.
            g.drawImage(icon, 0, 0, null);
        } finally {
            g.dispose();
        }
        int[] px = ((DataBufferInt) canvas.getRaster().getDataBuffer()).getData();
        // Only the RGB bytes of the tint are read.
        int tr = (tintArgb >> 16) & 0xFF;
        int tg = (tintArgb >> 8) & 0xFF;
        int tb = tintArgb & 0xFF;
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int a = p >>> 24;
            if (a == 0) continue;
            // Integer multiply blend, which truncates. A channel of 200 with a tint of 128 gives
            // 100, and a tint channel of 255 leaves the channel unchanged.
            int r = ((p >> 16) & 0xFF) * tr / 255;
            int gC = ((p >> 8) & 0xFF) * tg / 255;
            int b = (p & 0xFF) * tb / 255;
            px[i] = (a << 24) | (r << 16) | (gC << 8) | b;
        }
        return encodePng(canvas);
    }

    /**
     * Paint a dilated outline behind {@code content}'s alpha silhouette,
     * then composite {@code content} on top so the icon keeps its own
     * colours. The outline is built by stamping a silhouette copy at every
     * (dx, dz) offset within a radius of {@code t} pixels — a round brush
     * approximation.
     */
    private static BufferedImage outlineComposite(BufferedImage content, int t, int argb) {
        int w = content.getWidth();
        int h = content.getHeight();
        int[] src = ((DataBufferInt) content.getRaster().getDataBuffer()).getData();
        // Build a "silhouette" canvas: outline RGB with the content's alpha
        // wherever the content has any alpha.
        BufferedImage sil = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] sl = ((DataBufferInt) sil.getRaster().getDataBuffer()).getData();
        int rgb = argb & 0xFFFFFF;
        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >>> 24);
            // The silhouette keeps the content's own alpha, so soft icon edges produce a soft
            // outline. The outline colour's alpha is not used here.
            if (a != 0) sl[i] = (a << 24) | rgb;
        }
        BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        try {
            // Stamp the silhouette at every (dx, dz) within the radius disk.
            for (int dz = -t; dz <= t; dz++) {
                for (int dx = -t; dx <= t; dx++) {
                    // The zero offset is skipped because the content drawn on top covers it.
                    if (dx == 0 && dz == 0) continue;
                    // The +1 widens the disk slightly. With t = 1 all eight neighbours qualify.
                    // With t = 2, offsets up to a squared distance of 5 are stamped (20 in total)
                    // and the corners like (2, 2) are skipped.
                    if (dx * dx + dz * dz > t * t + 1) continue;
                    g.drawImage(sil, dx, dz, null);
                }
            }
            // The icon is drawn last so its own colours cover the stamped outline.
            g.drawImage(content, 0, 0, null);
        } finally {
            g.dispose();
        }
        return canvas;
    }

    /**
     * Filled-disk PNG of {@code colorArgb} at {@code size × size}.
     */
    public static byte[] renderDotCircle(int size, int colorArgb) {
        if (size < 2) size = 2;
        BufferedImage canvas = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, size, size);
            g.setComposite(AlphaComposite.SrcOver);
            g.setColor(new Color(colorArgb, true));
            // The disk fills the whole canvas and touches all four edges.
            g.fill(new Ellipse2D.Float(0, 0, size, size));
        } finally {
            g.dispose();
        }
        return encodePng(canvas);
    }

    /**
     * Frame overlay. Renders a {@code displaySize × displaySize} canvas
     * that's entirely transparent except for a stroke along the perimeter,
     * drawn as a rounded rect (or full ellipse when the arc reaches the
     * canvas size).
     *
     * @param displaySize     output bitmap side length in pixels (at least 8).
     * @param borderArgb      ARGB stroke colour.
     * @param borderThickness stroke thickness in canvas pixels; the stroke is
     *                        drawn at twice this width centred on the canvas
     *                        edge, so half of it lands inside. 0 draws nothing.
     * @param maskRadius      corner arc diameter as a percentage of
     *                        {@code displaySize} (0 = square, 100 = circle).
     */
    public static byte[] renderFrameOverlay(int displaySize, int borderArgb,
                                            int borderThickness, int maskRadius) {
        if (displaySize < 8) displaySize = 8;
        if (borderThickness < 0) borderThickness = 0;
        if (maskRadius < 0) maskRadius = 0;
        if (maskRadius > 100) maskRadius = 100;
        BufferedImage canvas = new BufferedImage(displaySize, displaySize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setComposite(AlphaComposite.Src);
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, displaySize, displaySize);
            // With thickness 0 the result is a fully transparent canvas.
            if (borderThickness > 0) {
                float arcDiameter = (maskRadius / 100f) * displaySize;
                Shape outline;
                if (arcDiameter >= displaySize) {
                    // Full circle inscribed in the bitmap.
                    outline = new Ellipse2D.Float(0, 0, displaySize, displaySize);
                } else {
                    outline = new RoundRectangle2D.Float(0, 0, displaySize, displaySize, arcDiameter, arcDiameter);
                }
                g.setColor(new Color(borderArgb, true));
                // The stroke is centred on the canvas edge, so its outer half falls outside the
                // bitmap. A thickness of 3 gives a 6-pixel stroke with 3 pixels visible.
                g.setStroke(new BasicStroke(borderThickness * 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(outline);
            }
        } finally {
            g.dispose();
        }
        return encodePng(canvas);
    }

    /**
     * Render a transparent overlay canvas with enemy dots, mob dots and
     * player arrows on top.
     *
     * <p>{@code originX}/{@code originZ} is the world coordinate of the
     * canvas's pixel (0, 0); world position {@code (worldX, worldZ)} lands
     * at pixel {@code ((worldX - originX) × pxPerBlock, (worldZ - originZ) ×
     * pxPerBlock)}. Entities outside the {@code blocksWide × blocksHigh}
     * area are skipped.</p>
     *
     * <p>{@code enemyPositions} are drawn as opaque dots in
     * {@code enemyRgb}; mobs as dots in their own colour; players as
     * yaw-rotated arrows. Mob and player labels are drawn above the marker
     * when {@code showLabels} is set.</p>
     *
     * <p>When {@code pool} is non-null its image is reused (and cleared)
     * instead of allocating a new canvas. {@code shouldAbort} is consulted
     * between entity draws; when it fires an empty array is returned.</p>
     */
    public static byte[] renderOverlayCanvas(int originX, int originZ,
                                             int blocksWide, int blocksHigh,
                                             double pxPerBlock,
                                             List<float[]> enemyPositions,
                                             int enemyRgb,
                                             List<MinimapMobLayerApi.MobDot> mobs,
                                             List<MinimapPlayerLayerApi.PlayerDot> players,
                                             boolean showLabels,
                                             int enemyDotSize,
                                             CanvasBuffer pool,
                                             BooleanSupplier shouldAbort) {
        // Canvas size is blocks × pixels per block, rounded. For example, 64 blocks at 2.5 gives
        // 160 pixels.
        int canvasW = (int) Math.round(blocksWide * pxPerBlock);
        int canvasH = (int) Math.round(blocksHigh * pxPerBlock);
        BufferedImage canvas = pool != null
                ? pool.acquire(canvasW, canvasH)
                : new BufferedImage(canvasW, canvasH, BufferedImage.TYPE_INT_ARGB);
        // The clear is needed because a pooled image keeps its previous contents.
        CanvasBuffer.clear(canvas);

        // Empty shortcut: no enemies, no mobs, no players → return an
        // all-transparent canvas without Graphics2D setup.
        boolean anything = (enemyPositions != null && !enemyPositions.isEmpty())
                || (mobs != null && !mobs.isEmpty())
                || (players != null && !players.isEmpty());
        // Empty input still yields a transparent PNG of full canvas size, not null.
        if (!anything) return encodePng(canvas);

        Graphics2D g = canvas.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setComposite(AlphaComposite.SrcOver);

            int dot = Math.max(2, enemyDotSize);

            // Count-only enemies: position only, drawn as opaque dots in
            // enemyRgb.
            if (enemyPositions != null && !enemyPositions.isEmpty()) {
                // Abort is checked once before all enemy dots, before each mob and each player,
                // and again after drawing. An aborted render returns an empty array, not null.
                if (shouldAbort != null && shouldAbort.getAsBoolean()) return new byte[0];
                // Enemy alpha is always forced opaque. For example, 0x123456 becomes 0xFF123456.
                int enemyArgb = 0xFF000000 | (enemyRgb & 0x00FFFFFF);
                g.setColor(new Color(enemyArgb, true));
                for (float[] pos : enemyPositions) {
                    // Each entry is read as {x, z}, so each array needs at least two elements.
                    double dx = pos[0] - originX, dz = pos[1] - originZ;
                    // Bounds are half-open, so a position exactly at blocksWide or blocksHigh is
                    // skipped.
                    if (dx < 0 || dx >= blocksWide || dz < 0 || dz >= blocksHigh) continue;
                    int px = (int) Math.round(dx * pxPerBlock);
                    int py = (int) Math.round(dz * pxPerBlock);
                    // The dot is centred using integer halves. For example, a 5-pixel dot starts 2
                    // pixels up and left.
                    g.fillOval(px - dot / 2, py - dot / 2, dot, dot);
                }
            }

            // Mobs — filled circle in per-mob colour, optional label box
            // above.
            if (mobs != null && !mobs.isEmpty()) {
                // Label size grows with zoom, but is at least 9. A pxPerBlock of 2 gives 9, and 4
                // gives 10.
                Font labelFont = new Font("SansSerif", Font.BOLD,
                        Math.max(9, (int) Math.round(pxPerBlock) + 6));
                FontMetrics fm = g.getFontMetrics(labelFont);
                for (MinimapMobLayerApi.MobDot m : mobs) {
                    if (shouldAbort != null && shouldAbort.getAsBoolean()) return new byte[0];
                    double dx = m.worldX() - originX, dz = m.worldZ() - originZ;
                    if (dx < 0 || dx >= blocksWide || dz < 0 || dz >= blocksHigh) continue;
                    int px = (int) Math.round(dx * pxPerBlock);
                    int py = (int) Math.round(dz * pxPerBlock);
                    g.setColor(new Color(m.colorArgb(), true));
                    g.fillOval(px - dot / 2, py - dot / 2, dot, dot);
                    if (showLabels && m.label() != null && !m.label().isEmpty()) {
                        // The label box's bottom edge sits one dot size above the marker centre.
                        drawLabel(g, fm, labelFont, px, py - dot, m.label());
                    }
                }
            }

            // Players — yaw-rotated arrow in per-player colour, optional
            // label box above.
            if (players != null && !players.isEmpty()) {
                Font labelFont = new Font("SansSerif", Font.BOLD,
                        Math.max(9, (int) Math.round(pxPerBlock) + 6));
                FontMetrics fm = g.getFontMetrics(labelFont);
                // Arrow radius is 1.3 blocks, but at least 4 pixels. For example, a pxPerBlock of
                // 5 gives 6.5.
                double needleR = Math.max(4.0, pxPerBlock * 1.3);
                for (MinimapPlayerLayerApi.PlayerDot p : players) {
                    if (shouldAbort != null && shouldAbort.getAsBoolean()) return new byte[0];
                    double dx = p.worldX() - originX, dz = p.worldZ() - originZ;
                    if (dx < 0 || dx >= blocksWide || dz < 0 || dz >= blocksHigh) continue;
                    int px = (int) Math.round(dx * pxPerBlock);
                    int py = (int) Math.round(dz * pxPerBlock);
                    drawPlayerArrow(g, px, py, needleR, p.yawRadians(), p.colorArgb());
                    if (showLabels && p.label() != null && !p.label().isEmpty()) {
                        // The label sits 2 pixels above the arrow's tip radius, so it clears the
                        // arrow at any yaw.
                        drawLabel(g, fm, labelFont, px, py - (int) needleR - 2, p.label());
                    }
                }
            }
        } finally {
            g.dispose();
        }
        // A final check lets an abort raised during drawing skip the PNG encode.
        if (shouldAbort != null && shouldAbort.getAsBoolean()) return new byte[0];
        return encodePng(canvas);
    }

    /** Yaw-rotated triangle pointer with a black outline. */
    private static void drawPlayerArrow(Graphics2D g, int cx, int cy, double r, float yawRadians, int colorArgb) {
        // Saved so the rotation does not leak into the labels drawn afterwards.
        AffineTransform old = g.getTransform();
        g.translate(cx, cy);
        g.rotate(yawRadians);
        Path2D.Double arrow = new Path2D.Double();
        arrow.moveTo(0, -r);
        arrow.lineTo(r * 0.7, r * 0.78);
        arrow.lineTo(0, r * 0.3);
        arrow.lineTo(-r * 0.7, r * 0.78);
        arrow.closePath();
        g.setColor(new Color(colorArgb, true));
        g.fill(arrow);
        // The outline is one sixth of the radius, but at least 1 pixel.
        g.setStroke(new BasicStroke(Math.max(1f, (float) (r / 6.0)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(Color.BLACK);
        g.draw(arrow);
        g.setTransform(old);
    }

    /**
     * Translucent black rounded box with white label text, centered
     * horizontally on {@code cx} and bottom-anchored to {@code topY}.
     * Shared by mob markers and player markers.
     */
    private static void drawLabel(Graphics2D g, FontMetrics fm, Font font,
                                  int cx, int topY, String text) {
        g.setFont(font);
        int textW = fm.stringWidth(text);
        int textH = fm.getHeight();
        int padX = 2, padY = 1;
        int boxW = textW + padX * 2;
        int boxH = textH + padY * 2;
        int boxX = cx - boxW / 2;
        int boxY = topY - boxH;
        // Box
        g.setColor(new Color(0x00, 0x00, 0x00, 160));
        g.fillRoundRect(boxX, boxY, boxW, boxH, 4, 4);
        // Text
        g.setColor(Color.WHITE);
        // The text baseline is box top + padY + ascent, which places the text inside the padded
        // box.
        g.drawString(text, boxX + padX, boxY + padY + fm.getAscent());
    }

    /** Reusable {@link BufferedImage} holder for the overlay renderer. */
    public static final class CanvasBuffer {
        private BufferedImage image;

        /**
         * Return a {@code w × h} ARGB image, reusing the cached image when
         * dimensions match. A reused image keeps its previous contents, so
         * the caller must clear it before drawing.
         */
        public BufferedImage acquire(int w, int h) {
            // A size change drops the cached image and allocates a new one.
            if (image == null || image.getWidth() != w || image.getHeight() != h) {
                image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            }
            return image;
        }

        /**
         * Fill the image with transparent zero via its backing
         * {@code int[]}.
         */
        public static void clear(BufferedImage bi) {
            int[] a = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
            // Zero is fully transparent black in ARGB.
            Arrays.fill(a, 0);
        }

        /**
         * Fill the image with a single ARGB colour.
         */
        public static void fill(BufferedImage bi, int argb) {
            int[] a = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
            Arrays.fill(a, argb);
        }
    }
}
