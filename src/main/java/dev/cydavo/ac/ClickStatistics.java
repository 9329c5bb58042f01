/*
 * Keeps the last 64 attack intervals in a ring buffer. Every 16 intervals once it is full, it
 * measures mean, spread, histogram entropy and periodic repetition. attack returns true after
 * three consecutive suspicious windows, at most once per 15 s, and diagnostic reports the latest
 * figures.
 */
package dev.cydavo.ac;

import java.util.Arrays;
import java.util.Map;

final class ClickStatistics {
    private static final int SIZE = 64;
    private final double[] intervals = new double[SIZE];
    private int used;
    private int cursor;
    private int sinceAnalysis;
    private long last = -1;
    private long lastBoundary = -1;
    private double mean;
    private double deviation;
    private double entropy;
    private double repeatError;
    private String pattern = "none";
    private int repeatWindows;
    private long lastNotice = -10_000;

    synchronized void clear() {
        used = 0;
        cursor = 0;
        sinceAnalysis = 0;
        last = -1;
        lastBoundary = -1;
        mean = 0;
        deviation = 0;
        entropy = 0;
        repeatError = 0;
        pattern = "none";
        repeatWindows = 0;
    }

    synchronized boolean attack(long now, long boundary) {
        long delta = last < 0 ? -1 : now - last;
        // The first attack, an interval under 25 ms or over 500 ms, or a boundary not above the
        // last resets every statistic except lastNotice and starts over from this attack.
        if (delta < 25 || delta > 500 || boundary <= lastBoundary) { clear(); last = now; lastBoundary = boundary; return false; }
        last = now;
        lastBoundary = boundary;
        intervals[cursor] = delta;
        cursor = (cursor + 1) % SIZE;
        used = Math.min(SIZE, used + 1);
        sinceAnalysis++;
        if (used < SIZE || sinceAnalysis < 16) return false;
        sinceAnalysis = 0;
        double[] ordered = new double[SIZE];
        // Unrolls the ring oldest-first from cursor; the period comparison below relies on this
        // order.
        for (int index = 0; index < SIZE; index++) ordered[index] = intervals[(cursor + index) % SIZE];
        mean = Arrays.stream(ordered).average().orElse(0);
        // A window averaging under 60 or over 250 ms skips analysis and breaks the run of
        // suspicious windows.
        if (mean < 60 || mean > 250) { repeatWindows = 0; return false; }
        double variance = 0;
        int buckets = 50;
        int[] bins = new int[buckets + 1];
        int nearTick = 0;
        for (double value : ordered) {
            variance += (value - mean) * (value - mean);
            // 10 ms bins, with 500 ms landing in the last bin. nearTick counts intervals within 4
            // ms of a multiple of 50; e.g. 98 has phase 48, which is 2 away.
            bins[Math.min(buckets, (int) (value / 10))]++;
            double phase = value % 50;
            if (Math.min(phase, 50 - phase) <= 4) nearTick++;
        }
        deviation = Math.sqrt(variance / SIZE);
        entropy = 0;
        for (int count : bins) if (count > 0) {
            double probability = (double) count / SIZE;
            entropy -= probability * Math.log(probability) / Math.log(2);
        }
        repeatError = Double.POSITIVE_INFINITY;
        // Mean absolute difference between each interval and the one period steps earlier, taking
        // the minimum over periods 2 to 8; delays that cycle through the same few values score
        // near 0.
        for (int period = 2; period <= 8; period++) {
            double error = 0;
            for (int index = period; index < SIZE; index++) error += Math.abs(ordered[index] - ordered[index - period]);
            repeatError = Math.min(repeatError, error / (SIZE - period));
        }
        // Tick alignment needs at least 52 of 64 intervals; it suppresses both verdicts and only
        // labels the pattern.
        boolean aligned = nearTick >= SIZE * 0.80;
        boolean delay = !aligned && deviation < 1.2 && entropy < 1.1;
        boolean motif = !aligned && deviation > 4.0 && repeatError < 1.5;
        pattern = delay ? "equal-delay" : motif ? "repeating-motif" : aligned ? "tick-aligned" : "none";
        boolean bad = delay || motif;
        repeatWindows = bad ? repeatWindows + 1 : 0;
        if (repeatWindows >= 3 && now - lastNotice >= 15_000) {
            lastNotice = now;
            repeatWindows = 0;
            return true;
        }
        return false;
    }

    synchronized Map<String, Object> diagnostic() {
        return Map.of("samples", used, "meanMs", mean, "deviationMs", deviation, "entropyBits", entropy,
                "repeatErrorMs", Double.isFinite(repeatError) ? repeatError : 0.0, "pattern", pattern,
                "repeatWindows", repeatWindows, "advisoryOnly", true);
    }
}
