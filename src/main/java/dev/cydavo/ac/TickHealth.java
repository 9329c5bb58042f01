/*
 * Keeps the last 100 server tick intervals in a ring buffer and turns their mean into TPS capped
 * at 20. A slow tick or low TPS blocks checks for recoveryMs, and pause can extend that block.
 * Each update publishes a new immutable Health through a volatile field for readers on other
 * threads.
 */
package dev.cydavo.ac;

public final class TickHealth {
  private final double[] intervals = new double[100];
  private int count, index;
  private double sum;
  private long previous = -1L, blockedUntil;
  private volatile SafetyRules.Health snapshot = new SafetyRules.Health(20.0D, 50.0D, false, 0L);

  public SafetyRules.Health snapshot() { return snapshot; }

  public void tick(long now, SafetyRules.Limits limits) {
    if (previous < 0L) { previous = now; return; }
    double delta = Math.max(1L, now - previous); previous = now;
    // Once the buffer is full, the oldest interval leaves the running sum before its slot is
    // overwritten.
    if (count == intervals.length) sum -= intervals[index]; else count++;
    intervals[index] = delta; sum += delta; index = (index + 1) % intervals.length;
    // Example: a 55 ms mean interval gives 18.18 TPS.
    double tps = Math.min(20.0D, 1000.0D / (sum / count));
    if (delta > limits.maxTickMs() || tps < limits.minTps()) blockedUntil = now + limits.recoveryMs();
    // Warmed up after 40 recorded intervals.
    snapshot = new SafetyRules.Health(tps, delta, count >= 40, blockedUntil);
  }

  public void pause(long now, long duration) {
    blockedUntil = Math.max(blockedUntil, now + duration);
    snapshot = new SafetyRules.Health(snapshot.tps(), snapshot.tickMs(), snapshot.warmedUp(), blockedUntil);
  }
}
