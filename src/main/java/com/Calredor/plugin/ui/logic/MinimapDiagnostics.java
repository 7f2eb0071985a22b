package com.Calredor.plugin.ui.logic;

import com.Calredor.plugin.render.MinimapEncoder;
import com.Calredor.plugin.scanner.WorldCollector;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.Arrays;

/**
 * Lightweight runtime instrumentation for the per-player HUD tick. Tracks
 * frame pacing, phase timings, world-ops drain pressure and async-pool backlog,
 * then emits periodic summaries.
 *
 * <p>Aggregation is bucketed by a fixed wall-clock window (
 * {@value #WINDOW_MS}ms). Summary averages divide by the actual elapsed
 * time rather than a nominal tick rate, and {@link #maybeLog} only emits
 * when the window has lapsed.</p>
 *
 * <p>Cost is intentionally small: a handful of integer/double max/add
 * sums per tick. The summary is only logged when the caller passes
 * {@code enabled}.</p>
 */
public final class MinimapDiagnostics {

	private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
	/**
	 * Must keep the same count and order as the fpsBucket thresholds; errorFpsBuckets is sized
	 * from it.
	 */
	private static final String[] FPS_BUCKET_LABELS = {"<12", "12-16", "16-20", "20-24", "24+"};
	/**
	 * Window length: a summary is emitted at most once per 5000 ms.
	 */
	private static final long WINDOW_MS = 5_000L;

	private double targetFps;

	// ── Window state — reset at each log emission ──────────────────────
	private long windowStartMs;
	private long lastTickStartMs;
	private int ticks;
	private int movingTicks;
	private int terrainDirtyTicks;
	private int overlayChangedTicks;
	private int totalUpdates;
	private int drainedUiOps;
	private int hiddenTileUpdates;
	private int overlayRequests;
	private int overlayApplied;
	private int overlayAborted;

	private double totalTickMs;
	private double maxTickMs;
	private double totalUiFlushMs;
	private double maxUiFlushMs;
	private double maxLayoutMs;
	private double maxOverlayMs;
	private double maxEnemyMs;
	private double maxDrainMs;

	private int opsCappedTicks;
	private int maxPendingAtDrain;

	private double lastObservedFps;
	/**
	 * Infinity lets the first Math.min take any value; summary reads infinity as "no dt measured"
	 * and prints the average.
	 */
	private double minObservedFps = Double.POSITIVE_INFINITY;

	private int maxPendingUiOps;
	private int maxEncoderQueueDepth;
	/**
	 * -1 means no baseline yet; resetWindow sets it from MinimapEncoder.droppedTasks().
	 */
	private long droppedTasksBase = -1L;
	private long droppedTasksDelta;

	private int errorCount;
	private final int[] errorFpsBuckets = new int[FPS_BUCKET_LABELS.length];

	// ── World collector stats — reset with each window ─────────────────
	private WorldCollector worldCollector;

	/**
	 * Latest server tick-monitor sample. {@link #srvSampled} gates the
	 * server segment of the summary so a summary without any sample
	 * doesn't print zeros.
	 */
	private int srvTargetTps;
	private double srvEffTps;
	private double srvBudgetMs;
	private double srvTickAvgMs;
	private double srvTickMaxMs;
	private boolean srvSampled;

	public void setTargetFps(double fps) {
		this.targetFps = fps;
	}

	/**
	 * Snapshot server tick-monitor stats. The stored values surface
	 * in the next log emission so the diagnostic line tells whether a
	 * FPS collapse was server-side (low TPS, slow tick) vs client-side.
	 */
	public void setServerTick(int targetTps, double effTps, double budgetMs,
	                          double tickAvgMs, double tickMaxMs) {
		this.srvTargetTps = targetTps;
		this.srvEffTps = effTps;
		this.srvBudgetMs = budgetMs;
		this.srvTickAvgMs = tickAvgMs;
		this.srvTickMaxMs = tickMaxMs;
		this.srvSampled = true;
	}

	public void setWorldCollector(WorldCollector wc) {
		this.worldCollector = wc;
	}

	public void beginTick(long nowMs) {
		// The first call of any kind opens the window at nowMs. A nowMs of 0 can't open one, since
		// 0 marks "not started".
		ensureWindow(nowMs);
		// Track dt actually observed between consecutive entries rather than
		// the nominal target rate, so 'min observed fps' catches dips.
		if (lastTickStartMs != 0L) {
			long delta = nowMs - lastTickStartMs;
			if (delta > 0L) {
				// 50 ms between tick starts gives 20.0 fps. A zero or negative delta is skipped to
				// avoid dividing by zero.
				lastObservedFps = 1000.0 / delta;
				minObservedFps = Math.min(minObservedFps, lastObservedFps);
			}
		}
		// resetWindow never clears this, so the gap across a window boundary still counts.
		lastTickStartMs = nowMs;
	}

	// 18 args — every field is a distinct counter or timing populated from a separate metric
	@SuppressWarnings("java:S107")
	public void finishTick(long nowMs, double tickMs, double uiFlushMs, boolean moved,
						   boolean terrainDirty, boolean overlayChanged, int updates,
						   int drainedOps, int hiddenTiles, int encoderQueueDepth,
						   int pendingUiOps, long droppedTasks,
						   double layoutMs, double overlayMs, double enemyMs, double drainMs,
						   boolean opsCapped, int pendingAtDrain) {
		ensureWindow(nowMs);
		ticks++;
		if (moved) movingTicks++;
		if (terrainDirty) terrainDirtyTicks++;
		if (overlayChanged) overlayChangedTicks++;
		totalUpdates += updates;
		drainedUiOps += drainedOps;
		hiddenTileUpdates += hiddenTiles;
		totalTickMs += tickMs;
		maxTickMs = Math.max(maxTickMs, tickMs);
		totalUiFlushMs += uiFlushMs;
		maxUiFlushMs = Math.max(maxUiFlushMs, uiFlushMs);
		maxLayoutMs = Math.max(maxLayoutMs, layoutMs);
		maxOverlayMs = Math.max(maxOverlayMs, overlayMs);
		maxEnemyMs = Math.max(maxEnemyMs, enemyMs);
		maxDrainMs = Math.max(maxDrainMs, drainMs);
		if (opsCapped) opsCappedTicks++;
		maxPendingAtDrain = Math.max(maxPendingAtDrain, pendingAtDrain);
		maxEncoderQueueDepth = Math.max(maxEncoderQueueDepth, encoderQueueDepth);
		maxPendingUiOps = Math.max(maxPendingUiOps, pendingUiOps);
		// droppedTasks is a running total; subtracting the window baseline gives this window's
		// drops, clamped at 0. With base 10 and total 13 this gives 3.
		long totalDropped = Math.max(0L, droppedTasks - droppedTasksBase);
		droppedTasksDelta = Math.max(droppedTasksDelta, totalDropped);
	}

	public void recordError(long nowMs, int encoderQueueDepth, int pendingUiOps, long droppedTasks) {
		ensureWindow(nowMs);
		errorCount++;
		maxEncoderQueueDepth = Math.max(maxEncoderQueueDepth, encoderQueueDepth);
		maxPendingUiOps = Math.max(maxPendingUiOps, pendingUiOps);
		long totalDropped = Math.max(0L, droppedTasks - droppedTasksBase);
		droppedTasksDelta = Math.max(droppedTasksDelta, totalDropped);
		// Uses the last measured fps, or targetFps before any dt exists. 14 fps lands in "12-16".
		errorFpsBuckets[fpsBucket(lastObservedFps > 0.0 ? lastObservedFps : targetFps)]++;
	}

	public void maybeLog(long nowMs, Object owner, boolean enabled) {
		// Returns while the window is still running or not yet started.
		if (windowRunning(nowMs)) return;
		if (enabled) {
			// Logged as a warning whenever the window recorded at least one error.
			HytaleLogger.Api level = hasErrors() ? LOGGER.atWarning() : LOGGER.atInfo();
			level.log("Minimap diagnostics for %s: %s", owner, summary(nowMs));
		}
		// Resets even when logging is disabled, so counters never span more than one window.
		resetWindow(nowMs);
	}

	public void resetWindow(long nowMs) {
		windowStartMs = nowMs;
		ticks = 0;
		movingTicks = terrainDirtyTicks = overlayChangedTicks = 0;
		totalUpdates = drainedUiOps = hiddenTileUpdates = 0;
		overlayRequests = overlayApplied = overlayAborted = 0;
		totalTickMs = 0.0;
		maxTickMs = totalUiFlushMs = maxUiFlushMs = 0.0;
		maxLayoutMs = maxOverlayMs = maxEnemyMs = maxDrainMs = 0.0;
		opsCappedTicks = maxPendingAtDrain = 0;
		minObservedFps = Double.POSITIVE_INFINITY;
		maxEncoderQueueDepth = maxPendingUiOps = 0;
		// New baseline for the next window's dropped-task delta.
		droppedTasksBase = MinimapEncoder.droppedTasks();
		droppedTasksDelta = 0L;
		errorCount = 0;
		Arrays.fill(errorFpsBuckets, 0);
		if (worldCollector != null) {
			// Collector stats share the window, so they reset here too.
			worldCollector.resetDiagnostics();
		}
	}

	private void ensureWindow(long nowMs) {
		if (windowStartMs == 0L) resetWindow(nowMs);
	}

	// True while no window has started or the current window is still running.
	private boolean windowRunning(long nowMs) {
		return windowStartMs == 0L || nowMs - windowStartMs < WINDOW_MS;
	}

	private boolean hasErrors() {
		return errorCount > 0;
	}

	private double averageFps(long nowMs) {
		if (windowStartMs == 0L) return targetFps;
		// Clamped to 1 ms so a zero-length window can't divide by zero. 100 ticks over 5000 ms
		// gives 20.0 fps.
		long elapsed = Math.max(1L, nowMs - windowStartMs);
		return ticks * 1000.0 / elapsed;
	}

	private String summary(long nowMs) {
		double avgFps = averageFps(nowMs);
		double avgTickMs = ticks == 0 ? 0.0 : totalTickMs / ticks;
		double avgUiFlushMs = ticks == 0 ? 0.0 : totalUiFlushMs / ticks;
		double minFps = Double.isInfinite(minObservedFps) ? avgFps : minObservedFps;
		long wCollections = worldCollector != null ? worldCollector.getTotalCollections() : 0L;
		long wSkipped = worldCollector != null ? worldCollector.getSkippedCollections() : 0L;
		long wMaxMs = worldCollector != null ? worldCollector.getMaxWorldMs() : 0L;
		// Guards the division when no collections happened.
		double wAvgMs = (worldCollector != null && wCollections > 0L)
			? (double) worldCollector.getTotalWorldMs() / wCollections
			: 0.0;
		// Server tick-monitor segment. Empty when no sample has been recorded.
		String serverTick = srvSampled
			? String.format("serverTPS %.1f/%d tick avg/max=%.1f/%.1fms budget=%.0fms ",
				srvEffTps, srvTargetTps, srvTickAvgMs, srvTickMaxMs, srvBudgetMs)
			: "";
		// Arguments must follow the specifier order exactly. maxUiFlushMs fills both the ui max
		// and the flush phase slots.
		return String.format(
			"fps avg=%.1f target=%.1f min=%.1f tick avg/max=%.2f/%.2fms ui avg/max=%.2f/%.2fms phases(max) layout=%.2f overlay=%.2f enemy=%.2f drain=%.2f flush=%.2fms opsCapped=%d/%d pendingAtDrain max=%d "
				+ "%sworldExec avg/max=%.1f/%dms collect=%d skipped=%d moved=%d/%d terrainDirty=%d overlayChanged=%d updates=%d drainedUi=%d hiddenTiles=%d overlay req/applied/aborted=%d/%d/%d "
				+ "encoderQueue max=%d pendingUi max=%d droppedTasks=%d errorHotspot=%s (%d errors)",
			avgFps, targetFps, minFps,
			avgTickMs, maxTickMs,
			avgUiFlushMs, maxUiFlushMs,
			maxLayoutMs, maxOverlayMs, maxEnemyMs, maxDrainMs, maxUiFlushMs, opsCappedTicks, ticks, maxPendingAtDrain,
			serverTick,
			wAvgMs, wMaxMs, wCollections, wSkipped,
			movingTicks, ticks, terrainDirtyTicks, overlayChangedTicks,
			totalUpdates, drainedUiOps, hiddenTileUpdates,
			overlayRequests, overlayApplied, overlayAborted,
			maxEncoderQueueDepth, maxPendingUiOps, droppedTasksDelta,
			hottestErrorBucket(), errorCount);
	}

	private String hottestErrorBucket() {
		if (errorCount == 0) return "none";
		int bestIdx = 0;
		for (int i = 1; i < errorFpsBuckets.length; i++) {
			// Strict > means ties go to the lower-fps bucket.
			if (errorFpsBuckets[i] > errorFpsBuckets[bestIdx]) bestIdx = i;
		}
		return FPS_BUCKET_LABELS[bestIdx];
	}

	private static int fpsBucket(double fps) {
		// Each threshold belongs to the next bucket up: 12.0 gives 1 and 24.0 gives 4.
		if (fps < 12.0) return 0;
		if (fps < 16.0) return 1;
		if (fps < 20.0) return 2;
		if (fps < 24.0) return 3;
		return 4;
	}
}
