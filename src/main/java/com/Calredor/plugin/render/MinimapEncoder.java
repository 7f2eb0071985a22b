package com.Calredor.plugin.render;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounded background worker pools for minimap re-encodes (tile work and the per-frame compass
 * HUD backdrop). The tile encoder is capped at {@code clamp(processors/4, 1, 4)} daemon threads
 * so its threads stay bounded to a fraction of the machine.
 *
 * <p>The queues are bounded; on overflow work is DROPPED (not run inline on the submitting
 * thread). A counter tracks drops for diagnostics.
 */
public final class MinimapEncoder {

    /**
     * Example: 8 processors give 2 workers, 32 give 4 because of the cap, and 2 give 1 because of
     * the floor.
     */
    private static final int WORKERS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
    private static final int MAX_QUEUED = 1024;
    /** Jobs dropped because a pool's queue was full or the pool rejected them. */
    private static final AtomicLong DROPPED_TASKS = new AtomicLong();

    private static volatile ThreadPoolExecutor pool;
    /**
     * A small SEPARATE pool for the per-frame compass HUD backdrop compose, with its own bounded
     * queue so tile re-encodes can never discard a compass compose; a queue overflow is still
     * counted.
     */
    private static volatile ThreadPoolExecutor hudPool;

    private static ThreadFactory factory(final String prefix, final int priority) {
        return new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + n.incrementAndGet());
                // Daemon threads never keep the JVM running for queued encodes.
                t.setDaemon(true);
                t.setPriority(priority);
                return t;
            }
        };
    }

    private static ThreadPoolExecutor tilePool() {
        ThreadPoolExecutor p = pool;
        // The volatile read skips the lock on the common path; a pool that has been shut down is
        // replaced with a fresh one.
        if (p == null || p.isShutdown()) {
            synchronized (MinimapEncoder.class) {
                p = pool;
                if (p == null || p.isShutdown()) {
                    // Core size equals max size and the queue is bounded, so the pool never grows
                    // past WORKERS threads. Once all threads are busy and 1024 jobs are waiting,
                    // the handler counts the job and discards it without throwing.
                    p = new ThreadPoolExecutor(WORKERS, WORKERS, 0L, TimeUnit.MILLISECONDS,
                            new ArrayBlockingQueue<Runnable>(MAX_QUEUED),
                            factory("minimap-encoder-", Thread.MIN_PRIORITY),
                            (r, executor) -> DROPPED_TASKS.incrementAndGet());
                    // Threads start immediately rather than on the first submitted job.
                    p.prestartAllCoreThreads();
                    pool = p;
                }
            }
        }
        return p;
    }

    private static ThreadPoolExecutor hudPool() {
        ThreadPoolExecutor p = hudPool;
        if (p == null || p.isShutdown()) {
            synchronized (MinimapEncoder.class) {
                p = hudPool;
                if (p == null || p.isShutdown()) {
                    // Two workers, and a higher thread priority than the tile encoder.
                    p = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                            new ArrayBlockingQueue<Runnable>(256),
                            factory("minimap-hud-", 3),
                            (r, executor) -> DROPPED_TASKS.incrementAndGet());
                    p.prestartAllCoreThreads();
                    hudPool = p;
                }
            }
        }
        return p;
    }

    /**
     * Submits a tile/bulk-encode {@link Runnable} to the bounded worker pool. Returns false (and
     * counts a drop) if the pool rejects the job; a job dropped on a full queue is counted too.
     */
    public static boolean tryExecute(Runnable job) {
        if (job == null) return false;
        try {
            tilePool().execute(job);
            return true;
        } catch (RejectedExecutionException ignored) {
            DROPPED_TASKS.incrementAndGet();
            return false;
        }
    }

    /**
     * Submits a per-frame HUD compose to its OWN pool so it is never dropped by a saturated tile
     * queue. A queue overflow is still counted.
     */
    public static boolean tryExecuteHud(Runnable job) {
        if (job == null) return false;
        try {
            hudPool().execute(job);
            return true;
        } catch (RejectedExecutionException ignored) {
            DROPPED_TASKS.incrementAndGet();
            return false;
        }
    }

    /** Waiting encode jobs across both pools' queues, for diagnostics. */
    public static int queueDepth() {
        ThreadPoolExecutor p = pool;
        ThreadPoolExecutor h = hudPool;
        // Neither field is locked here, and a pool that does not exist yet counts as zero.
        return (p != null ? p.getQueue().size() : 0) + (h != null ? h.getQueue().size() : 0);
    }

    /** Jobs dropped due to overflow since start, for diagnostics. */
    public static long droppedTasks() {
        return DROPPED_TASKS.get();
    }

    /** Lifecycle hook: drop queued work and let the pools recreate on next submit. */
    public static void shutdown() {
        synchronized (MinimapEncoder.class) {
            // shutdownNow discards queued jobs and interrupts running ones; nulling the fields
            // makes the next submit build a new pool.
            if (pool != null) { pool.shutdownNow(); pool = null; }
            if (hudPool != null) { hudPool.shutdownNow(); hudPool = null; }
        }
    }

    private MinimapEncoder() {}
}
