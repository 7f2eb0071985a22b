/*
 * Drives an off-thread render of the minimap's enemy, mob and player dot overlay and pushes the
 * resulting image into the HUD. Callers first use updateState to learn whether the dots changed,
 * then maybeRequestRender, which records a pending request only when the view origin moved, the
 * state changed or the overlay is hidden. A monotonically increasing requestVersion ties each
 * render to the request it served: a render whose version has been superseded is discarded, and on
 * completion, or on a later call when the throttle held it back, the newest pending request is
 * retried. renderInFlight lets only one render use the shared canvas at a time, and finished images
 * reach the UI later through uiOpSink rather than the caller's builder.
 */
package com.Calredor.plugin.ui.logic;

import com.Calredor.plugin.config.MinimapConfig;
import com.Calredor.plugin.external.MinimapMobLayerApi;
import com.Calredor.plugin.external.MinimapPlayerLayerApi;
import com.Calredor.plugin.render.AssetPaths;
import com.Calredor.plugin.render.AssetPublisher;
import com.Calredor.plugin.render.MinimapEncoder;
import com.Calredor.plugin.render.MinimapRenderer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class OverlayManager {
   private final PlayerRef ownerRef;
   private final MinimapConfig config;
   private final int displaySize;
   private final int blocksPerSide;
   private final int blockSize;
   private final int overscanBlocks;
   private final MinimapRenderer.CanvasBuffer canvas = new MinimapRenderer.CanvasBuffer();
   private final AtomicLong requestVersion = new AtomicLong();
   private final AtomicBoolean renderInFlight = new AtomicBoolean(false);
   private volatile OverlayRequest pendingRequest;
   private volatile String appliedPath = "";
   private volatile boolean visible = false;
   /**
    * Starts at Integer.MIN_VALUE so the first updateState call normally reports a change.
    */
   private volatile int lastStateHash = Integer.MIN_VALUE;
   /**
    * Last requested origin; it is read and written only from the caller's thread, unlike the
    * volatile fields the render task touches.
    */
   private int lastOriginX = Integer.MIN_VALUE;
   private int lastOriginZ = Integer.MIN_VALUE;
   private static final long MIN_RENDER_INTERVAL_MS = 750L;
   private volatile long lastRenderStartMs = 0L;
   /** The request version the last started render serves; behind requestVersion while one waits. */
   private volatile long startedVersion = 0L;
   private volatile int lastRenderedOriginX = Integer.MIN_VALUE;
   private volatile int lastRenderedOriginZ = Integer.MIN_VALUE;
   private final Consumer<Consumer<UICommandBuilder>> uiOpSink;
   private final Consumer<Throwable> onError;

   public OverlayManager(
      PlayerRef ownerRef,
      MinimapConfig config,
      int displaySize,
      int blocksPerSide,
      int blockSize,
      int overscanBlocks,
      Consumer<Consumer<UICommandBuilder>> uiOpSink,
      Consumer<Throwable> onError
   ) {
      this.ownerRef = ownerRef;
      this.config = config;
      this.displaySize = displaySize;
      this.blocksPerSide = blocksPerSide;
      this.blockSize = blockSize;
      this.overscanBlocks = overscanBlocks;
      this.uiOpSink = uiOpSink;
      this.onError = onError;
   }

   /**
    * Returns true when the quantized dot state differs from the previous call, and always stores
    * the new hash, so a second call with the same input returns false.
    */
   public boolean updateState(
      List<float[]> enemies, List<MinimapMobLayerApi.MobDot> mobs, List<MinimapPlayerLayerApi.PlayerDot> players, double pixelsPerBlock
   ) {
      int hash = hashState(
         enemies, mobs, players, this.config.getEnemyColor(), this.config.getShowLabels(), pixelsPerBlock
      );
      boolean changed = hash != this.lastStateHash;
      this.lastStateHash = hash;
      return changed;
   }

   public int maybeRequestRender(
      double playerX,
      double playerZ,
      double pixelsPerBlock,
      boolean overlayChanged,
      List<float[]> enemies,
      List<MinimapMobLayerApi.MobDot> mobs,
      List<MinimapPlayerLayerApi.PlayerDot> players,
      UICommandBuilder builder
   ) {
      // With nothing to draw, the overlay is cleared instead of rendering an empty image.
      boolean hasContent = !enemies.isEmpty() || !mobs.isEmpty() || !players.isEmpty();
      if (!hasContent) {
         return this.resetOverlay(builder);
      } else {
         // Origin is the world coordinate of the overlay's top-left corner: displaySize 200 at 2.0
         // pixels per block gives halfBlocks 50, so a player at x 1000.4 yields ox round(950.4) =
         // 950.
         double halfBlocks = this.displaySize / (2.0 * pixelsPerBlock);
         int ox = (int)Math.round(playerX - halfBlocks);
         int oz = (int)Math.round(playerZ - halfBlocks);
         if (ox != this.lastOriginX || oz != this.lastOriginZ || overlayChanged || !this.visible) {
            this.lastOriginX = ox;
            this.lastOriginZ = oz;
            this.requestRender(ox, oz, pixelsPerBlock, enemies, mobs, players);
         } else if (this.startedVersion != this.requestVersion.get()) {
            // A request the throttle held back is tried again on each later call until it starts.
            this.tryStartRender();
         }

         // Zero because no UI command is written here; a finished render arrives later through
         // uiOpSink.
         return 0;
      }
   }

   /**
    * Returns 1 when it wrote hide commands into builder and 0 when the overlay was already hidden
    * with no asset. Bumping the version makes any running render discard its output.
    */
   public int resetOverlay(UICommandBuilder builder) {
      if (!this.visible && this.appliedPath.isEmpty()) {
         return 0;
      } else {
         this.requestVersion.incrementAndGet();
         this.pendingRequest = null;
         this.appliedPath = "";
         this.visible = false;
         builder.set("#EnemyOverlay.AssetPath", "");
         builder.set("#EnemyOverlay.Visible", false);
         return 1;
      }
   }

   /**
    * Unlike resetOverlay this writes no UI commands, and it also clears the origin, hash and
    * throttle memory so the next call renders from scratch.
    */
   public void reset() {
      this.requestVersion.incrementAndGet();
      this.pendingRequest = null;
      this.appliedPath = "";
      this.visible = false;
      this.lastStateHash = Integer.MIN_VALUE;
      this.lastOriginX = Integer.MIN_VALUE;
      this.lastOriginZ = Integer.MIN_VALUE;
      this.lastRenderStartMs = 0L;
      this.lastRenderedOriginX = Integer.MIN_VALUE;
      this.lastRenderedOriginZ = Integer.MIN_VALUE;
   }

   private void requestRender(
      int ox,
      int oz,
      double ppb,
      List<float[]> enemies,
      List<MinimapMobLayerApi.MobDot> mobs,
      List<MinimapPlayerLayerApi.PlayerDot> players
   ) {
      // Width in blocks covers the display plus overscan on both sides and one extra block for
      // rounding: displaySize 200, ppb 2.0 and overscan 8 give 100 + 16 + 1 = 117.
      int bw = (int)Math.ceil(this.displaySize / ppb) + this.overscanBlocks * 2 + 1;
      this.pendingRequest = new OverlayRequest(
         ox,
         oz,
         bw,
         bw,
         ppb,
         enemies,
         ColorUtils.parseHexColor(this.config.getEnemyColor()),
         mobs,
         players,
         this.config.getShowLabels(),
         this.config.getEnemyDotSize()
      );
      // The version is bumped after the request is stored, so a render already running sees it is
      // stale.
      this.requestVersion.incrementAndGet();
      this.tryStartRender();
   }

   private void tryStartRender() {
      OverlayRequest req = this.pendingRequest;
      if (req != null) {
         // Throttle re-renders at the same origin; a moved origin renders immediately
         boolean originMoved = req.originX() != this.lastRenderedOriginX || req.originZ() != this.lastRenderedOriginZ;
         if (!originMoved && System.currentTimeMillis() - this.lastRenderStartMs < MIN_RENDER_INTERVAL_MS) {
            return;
         }

         // Only one render runs at a time; if one is in flight this request stays pending and
         // scheduleLatestRender picks it up when that render finishes.
         if (this.renderInFlight.compareAndSet(false, true)) {
            this.lastRenderStartMs = System.currentTimeMillis();
            this.lastRenderedOriginX = req.originX();
            this.lastRenderedOriginZ = req.originZ();
            // The version captured here is the one the render must still match to be applied.
            this.startedVersion = this.requestVersion.get();
            this.startRender(this.startedVersion, req);
         }
      }
   }

   private void startRender(long version, OverlayRequest req) {
      // The task runs on the executor behind tryExecuteHud; the finally block always releases
      // renderInFlight so later requests can start.
      boolean queued = MinimapEncoder.tryExecuteHud(() -> {
         try {
            // The supplier lets the renderer abort once a newer request has superseded this one
            byte[] png = MinimapRenderer.renderOverlayCanvas(
               req.originX,
               req.originZ,
               req.blocksWide,
               req.blocksHigh,
               req.pxPerBlock,
               req.enemyPositions,
               req.enemyRgb,
               req.mobs,
               req.players,
               req.showLabels,
               req.enemyDotSize,
               this.canvas,
               () -> version != this.requestVersion.get()
            );
            // An empty result or a version change during rendering means the image is dropped
            // without being published.
            if (png.length != 0 && version == this.requestVersion.get()) {
               String hash = AssetPublisher.hashOf(png);
               String path = AssetPaths.overlay(this.ownerRef.getUuid(), hash);
               AssetPublisher.deliver(this.ownerRef, path, png, hash);
               // The UI update is handed to uiOpSink because this code runs off the caller's
               // thread and has no builder of its own. A reset before the op runs (nothing left to
               // draw) clears pendingRequest, and the image is then not shown.
               this.uiOpSink.accept(builder -> {
                  if (this.pendingRequest != null) this.applyAsset(path, true, builder);
               });
            }
         } catch (Exception e) {
            this.onError.accept(e);
         } finally {
            this.renderInFlight.set(false);
            this.scheduleLatestRender(version);
         }
      });
      // When the executor refuses the task, the flag is released so a later request can try again.
      if (!queued) {
         this.renderInFlight.set(false);
      }
   }

   private void scheduleLatestRender(long completedVersion) {
      // Retries only when a newer request arrived while the completed one was rendering.
      if (this.pendingRequest != null && this.requestVersion.get() != completedVersion) {
         this.tryStartRender();
      }
   }

   private void applyAsset(String path, boolean shown, UICommandBuilder builder) {
      // Identical images hash to the same path, so an unchanged render writes no UI commands.
      if (!Objects.equals(this.appliedPath, path) || this.visible != shown) {
         this.appliedPath = path;
         this.visible = shown;
         builder.set("#EnemyOverlay.AssetPath", path);
         builder.set("#EnemyOverlay.Visible", shown);
      }
   }

   /**
    * Positions are rounded to pixels, so movement under half a pixel leaves the hash unchanged: at
    * ppb 2.0, x 10.2 and 10.24 both give round(20.4...) = 20. Player yaw is compared in whole
    * degrees.
    */
   private static int hashState(
      List<float[]> enemies,
      List<MinimapMobLayerApi.MobDot> mobs,
      List<MinimapPlayerLayerApi.PlayerDot> players,
      String enemyColor,
      boolean showLabels,
      double ppb
   ) {
      int h = Objects.hash(enemyColor, showLabels);

      for (float[] p : enemies) {
         h = 31 * h + (int)Math.round(p[0] * ppb);
         h = 31 * h + (int)Math.round(p[1] * ppb);
      }

      for (MinimapMobLayerApi.MobDot m : mobs) {
         h = 31 * h + (int)Math.round(m.worldX() * ppb);
         h = 31 * h + (int)Math.round(m.worldZ() * ppb);
         h = 31 * h + m.colorArgb();
         h = 31 * h + Objects.hashCode(m.label());
      }

      for (MinimapPlayerLayerApi.PlayerDot p : players) {
         h = 31 * h + (int)Math.round(p.worldX() * ppb);
         h = 31 * h + (int)Math.round(p.worldZ() * ppb);
         h = 31 * h + (int)Math.round(Math.toDegrees(p.yawRadians()));
         h = 31 * h + p.colorArgb();
         h = 31 * h + Objects.hashCode(p.label());
      }

      return h;
   }

   /**
    * Snapshot of everything one render needs, so configuration changes made during a render do not
    * affect it.
    */
   record OverlayRequest(
      int originX,
      int originZ,
      int blocksWide,
      int blocksHigh,
      double pxPerBlock,
      List<float[]> enemyPositions,
      int enemyRgb,
      List<MinimapMobLayerApi.MobDot> mobs,
      List<MinimapPlayerLayerApi.PlayerDot> players,
      boolean showLabels,
      int enemyDotSize
   ) {
   }
}
