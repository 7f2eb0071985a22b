package com.Calredor.plugin.ui.logic;

import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.render.AssetPaths;
import com.Calredor.plugin.render.AssetPublisher;
import com.Calredor.plugin.render.MinimapEncoder;
import com.Calredor.plugin.render.MinimapRenderer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * HUD-side companion to {@code MinimapRenderer.renderFrameOverlay}. Runs the
 * frame overlay render on the encoder pool, delivers the resulting asset,
 * caches its path, and dispatches it onto the HUD update queue when
 * the underlying sizing or colour state actually changes.
 *
 * <h3>Why this exists</h3>
 * The frame PNG only needs to be regenerated when display size / mask
 * radius / border colour / border thickness change. Tracking those four
 * settings as a signature avoids pushing a new image unless the signature
 * actually changes.
 */
public class FrameOverlayManager {

    private final PlayerRef ownerRef;
    private final MinimapConfig config;
    private final int displaySize;

    /**
     * Empty until the first apply; written from the UI op queue, read on later calls.
     */
    private volatile String assetPath = "";
    private volatile boolean applied = false;
    /** Hash of (size, mask radius, border colour, border thickness). */
    private volatile int signature = 0;

    private final Consumer<Consumer<UICommandBuilder>> uiOpSink;
    private final Consumer<Throwable> onError;

    /**
     * @param ownerRef      the player whose HUD owns the overlay
     * @param config        live config (mask radius / border colour / thickness)
     * @param displaySize   pre-resolved display size of the overlay
     * @param uiOpSink      hook to push a builder op onto the HUD update
     *                      queue
     * @param onError       receives any render-side exception
     */
    public FrameOverlayManager(PlayerRef ownerRef,
                               MinimapConfig config,
                               int displaySize,
                               Consumer<Consumer<UICommandBuilder>> uiOpSink,
                               Consumer<Throwable> onError) {
        this.ownerRef = ownerRef;
        this.config = config;
        this.displaySize = displaySize;
        this.uiOpSink = uiOpSink;
        this.onError = onError;
    }

    /**
     * Kick a single render+encode for this overlay. No-op when the
     * settings signature hasn't changed since the last successful apply.
     */
    public void kickoffRender() {
        int sig = Objects.hash(displaySize, config.getMaskRadius(),
            config.getMapBorderColor(), config.getMapBorderThickness());
        // Before the first apply, every call renders even when the signature matches.
        if (sig == signature && applied) return;

        // Captured at kick time so the pool task doesn't see config changes made while it runs.
        final int size = displaySize;
        final int maskRadius = config.getMaskRadius();
        // 0xCC222222 is used when the border colour string is null, empty or malformed.
        final int borderArgb = ColorUtils.parseHexColorArgb(
            config.getMapBorderColor(), 0xCC222222);
        final int borderThickness = config.getMapBorderThickness();

        // Render and encode run on the encoder pool, not the caller's thread.
        MinimapEncoder.tryExecuteHud(() -> {
            try {
                byte[] png = MinimapRenderer.renderFrameOverlay(
                    size, borderArgb, borderThickness, maskRadius);
                // An empty PNG delivers nothing and leaves the current overlay in place.
                if (png.length == 0) return;
                String hash = AssetPublisher.hashOf(png);
                String path = AssetPaths.frame(ownerRef.getUuid(), hash);
                AssetPublisher.deliver(ownerRef, path, png, hash);
                // Stored only once the image is delivered, so a refused, failed or empty render is
                // tried again by the next call with these settings; a repeat call after that
                // returns early.
                signature = sig;
                // Apply through the UI op queue rather than from the encoder thread.
                uiOpSink.accept(builder -> apply(path));
            } catch (Exception e) {
                // Render or delivery failures go to onError instead of escaping the pool task.
                onError.accept(e);
            }
        });
    }

    private void apply(String path) {
        // Idempotency: skip if this path is already applied.
        if (Objects.equals(assetPath, path) && applied) return;
        assetPath = path;
        applied = true;
        // Push the new asset path and make the overlay visible.
        // Queues a second op, so the property writes land on a later drain than apply itself.
        uiOpSink.accept(b -> {
            b.set("#FrameOverlay.AssetPath", path);
            b.set("#FrameOverlay.Visible", true);
        });
    }
}
