// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.metrics.metric;

import java.util.ArrayDeque;
import java.util.Deque;

/** Samples kept over one period, with their average and maximum. */
public final class HistoricMetric {
    private final long periodNanos;
    private final Deque<long[]> samples = new ArrayDeque<>();

    public HistoricMetric(long periodNanos) { this.periodNanos = periodNanos; }

    public synchronized void add(long nowNanos, long value) {
        samples.addLast(new long[]{nowNanos, value});
        while (!samples.isEmpty() && nowNanos - samples.peekFirst()[0] > periodNanos) samples.removeFirst();
    }

    public long[] getPeriodsNanos() { return new long[]{periodNanos}; }

    public synchronized double getAverage(int period) {
        return samples.stream().mapToLong(s -> s[1]).average().orElse(0);
    }

    public synchronized long calculateMax(int period) {
        return samples.stream().mapToLong(s -> s[1]).max().orElse(0);
    }
}
