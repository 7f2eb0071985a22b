/*
 * Keeps a set of rotated direction-pointer images for one player and picks which one to show each
 * tick. kickoffRender builds or reuses PNG frames for the current frame count, size and color,
 * delivers each frame to the owner, then publishes the paths and sets ready. Rendered frames are
 * shared across instances in a static map keyed by a hash of those settings. computeFrame turns
 * head yaw, or failing that the movement direction, into a smoothed angle and rounds it to a
 * frame, with hysteresis against lastFrameIdx. lastFrameIdx changes only through setLastFrameIdx,
 * reset or kickoffRender, and getFramePath maps an index to its delivered asset path.
 */
package com.Calredor.plugin.ui.logic;

import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.render.AssetPaths;
import com.Calredor.plugin.render.AssetPublisher;
import com.Calredor.plugin.render.MinimapEncoder;
import com.Calredor.plugin.render.MinimapRenderer;
import com.Calredor.plugin.render.YawSmoother;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Manages the player direction pointer renderer: smooth yaw, frame selection,
 * and pre-computed PNG delivery. Rendered frames are cached across instances.
 */
public class PointerManager {

    /**
     * Parallel arrays indexed by frame: pngs[i] is the encoded image and hashes[i] is its content
     * hash, which is used both in the asset path and for delivery.
     */
    private record CachedFrames(byte[][] pngs, String[] hashes) {}

    /**
     * Keyed by the settings signature, so managers with equal frame count, size and color reuse
     * the same rendered bytes.
     */
    private static final ConcurrentHashMap<Integer, CachedFrames> FRAME_CACHE = new ConcurrentHashMap<>();

    private final PlayerRef ownerRef;
    private final MinimapConfig config;
    private final int displaySize;

    private final YawSmoother yawSmoother = new YawSmoother();

    /**
     * Assigned on the render task only after every frame has been delivered; volatile so that a
     * reader who sees ready as true also sees the complete array.
     */
    private volatile String[] framePaths = null;
    private volatile boolean ready = false;
    private int lastFrameIdx = -1;
    private float lastAngleRad = 0;
    private int signature = 0;

    private final Consumer<Throwable> onError;

    public PointerManager(PlayerRef ownerRef, MinimapConfig config, int displaySize,
                          Consumer<Throwable> onError) {
        this.ownerRef = ownerRef;
        this.config = config;
        this.displaySize = displaySize;
        this.onError = onError;
    }

    /** Pre-renders all pointer frames asynchronously. */
    public void kickoffRender() {
        kickoffRender(null);
    }

    public void kickoffRender(Runnable onReady) {
        int frames = config.getPointerFrames();
        int size = config.getPointerSize();
        int colorArgb = ColorUtils.parseHexColorArgb(config.getPlayerMarkerColor(), 0xFFFF3333);
        int sig = Objects.hash(frames, size, colorArgb);
        // With the same settings already rendered there is nothing to redo, so the callback runs
        // at once on the calling thread.
        if (sig == signature && ready) {
            if (onReady != null) onReady.run();
            return;
        }
        signature = sig;
        // Clearing ready before the async task starts makes computeFrame return -1 until the new
        // paths are published.
        ready = false;
        lastFrameIdx = -1;

        CachedFrames cached = FRAME_CACHE.get(sig);
        // Cached frames are still delivered per player, because the asset path includes the
        // owner's UUID.
        if (cached != null && cached.pngs().length == frames) {
            MinimapEncoder.tryExecuteHud(() -> {
                try {
                    String[] paths = new String[frames];
                    for (int i = 0; i < frames; i++) {
                        String path = AssetPaths.pointer(ownerRef.getUuid(), cached.hashes()[i]);
                        AssetPublisher.deliver(ownerRef, path, cached.pngs()[i], cached.hashes()[i]);
                        paths[i] = path;
                    }
                    framePaths = paths;
                    ready = true;
                    if (onReady != null) onReady.run();
                } catch (Exception e) {
                    onError.accept(e);
                }
            });
            return;
        }

        MinimapEncoder.tryExecuteHud(() -> {
            try {
                String[] paths = new String[frames];
                byte[][] pngs = new byte[frames][];
                String[] hashes = new String[frames];
                for (int i = 0; i < frames; i++) {
                    // Frame i faces i/frames of a full turn; with 8 frames, frame 2 sits at π/2.
                    float yaw = (float) (2 * Math.PI * i / frames);
                    byte[] png = MinimapRenderer.renderPointerFrame(size, colorArgb, 0xFF000000, yaw);
                    // An empty render ends the task without setting ready, caching anything, or
                    // calling onReady or onError.
                    if (png == null || png.length == 0) return;
                    String hash = AssetPublisher.hashOf(png);
                    pngs[i] = png;
                    hashes[i] = hash;
                    String path = AssetPaths.pointer(ownerRef.getUuid(), hash);
                    AssetPublisher.deliver(ownerRef, path, png, hash);
                    paths[i] = path;
                }
                // putIfAbsent keeps the first stored set when two managers render the same
                // signature concurrently.
                FRAME_CACHE.putIfAbsent(sig, new CachedFrames(pngs, hashes));
                framePaths = paths;
                ready = true;
                if (onReady != null) onReady.run();
            } catch (Exception e) {
                onError.accept(e);
            }
        });
    }

    /**
     * Calculates the current pointer frame index for the given player.
     * @return frame index, or -1 if no update.
     */
    public int computeFrame(PlayerRef ref, double moveDx, double moveDz, long now) {
        if (!ready) return -1;

        // NaN marks that the head rotation could not be read, since any throwable from the lookup
        // is swallowed.
        float yawRad = Float.NaN;
        try {
            yawRad = ref.getHeadRotation().yaw();
        } catch (Throwable ignored) {
        }

        boolean isMoving = (moveDx * moveDx + moveDz * moveDz) > 0.01;
        double targetRad;
        if (!Float.isNaN(yawRad)) {
            targetRad = -yawRad;
        } else if (isMoving) {
            targetRad = Math.atan2(moveDx, -moveDz);
        } else {
            // With no direction data, frame 0 is returned if nothing has been shown yet; otherwise
            // -1 means no update.
            return lastFrameIdx < 0 ? 0 : -1;
        }

        float smoothed = yawSmoother.update((float) targetRad);
        int frames = Math.max(1, config.getPointerFrames());
        double step = 2 * Math.PI / frames;
        // Rounds to the nearest frame: with 8 frames, 1.0 rad gives 1.0/(2π)*8 + 0.5 ≈ 1.77, so
        // index 1; floorMod then wraps negatives, turning -1 into 7.
        int idx = (int) Math.floor(smoothed / (2 * Math.PI) * frames + 0.5);
        idx = Math.floorMod(idx, frames);

        // Hysteresis: keep the previous frame while the angle stays close to it
        if (lastFrameIdx >= 0 && idx != lastFrameIdx) {
            double diff = shortestAngle(smoothed - lastFrameIdx * step);
            // The band is slightly wider than half a step, so the angle must pass the midpoint by
            // 5% of a step before switching; with 8 frames the step is about 0.785 rad and the
            // threshold about 0.432 rad.
            if (Math.abs(diff) < step * 0.55) {
                idx = lastFrameIdx;
            }
        }

        lastAngleRad = smoothed;
        return idx;
    }

    public String getFramePath(int idx) {
        String[] paths = framePaths;
        if (paths == null || idx < 0 || idx >= paths.length) return null;
        return paths[idx];
    }

    public void setLastFrameIdx(int idx) { lastFrameIdx = idx; }

    public int getLastFrameIdx() { return lastFrameIdx; }

    public boolean isReady() { return ready; }

    /**
     * Clears the shown frame and the smoothing history but keeps the rendered paths and the ready
     * flag.
     */
    public void reset() {
        lastFrameIdx = -1;
        yawSmoother.reset();
    }

    private static double shortestAngle(double a) {
        double twoPi = Math.PI * 2D;
        // Java's % keeps the dividend's sign, so w lies in (-2π, 2π), and the two adjustments
        // bring it into (-π, π].
        double w = a % twoPi;
        if (w <= -Math.PI) w += twoPi;
        else if (w > Math.PI) w -= twoPi;
        return w;
    }
}
