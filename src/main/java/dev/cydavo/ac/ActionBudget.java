/*
 * Token bucket that refills at a per-second rate up to its capacity and spends one token for each
 * allowed action, timed only by the millisecond values the caller passes in.
 */
package dev.cydavo.ac;

/** Thread-safe token bucket driven by supplied millisecond time. */
public final class ActionBudget {
    private final double capacity;

    private final double rate;
    private double credit;
    private long at = Long.MIN_VALUE;

    public ActionBudget(double capacity, double ratePerSecond) {
        if (capacity <= 0 || ratePerSecond <= 0) throw new IllegalArgumentException();
        this.capacity = capacity;
        this.rate = ratePerSecond;
        credit = capacity;
    }

    public synchronized boolean allow(long now) {
        // On the first call, or when the clock goes backwards, the bucket refills to full and
        // restarts timing, so elapsed time is never negative.
        if (at == Long.MIN_VALUE || now < at) {
            credit = capacity;
            at = now;
        }
        // For example, with capacity 5 and a rate of 2 per second, an empty bucket regains 1.0
        // token after 500 ms.
        credit = Math.min(capacity, credit + Math.max(0L, now - at) * rate / 1000.0);
        at = now;
        // The small tolerance stops rounding error in the refill from refusing a bucket that is
        // one token full.
        if (credit < 1.0 - 1e-9) return false;
        credit -= 1.0;
        return true;
    }
}
