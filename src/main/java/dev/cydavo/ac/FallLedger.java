/*
 * Sums the downward movement between position updates and records a pending landing when the
 * player reaches the ground after a long enough fall. nativeEvent marks whether a native fall
 * event arrived close to that landing, and poll hands the landing out once, inside a time window.
 * Large gaps, clock reversal, teleport-sized moves or non-finite positions reset all tracking.
 * Every method synchronizes on the instance.
 */
package dev.cydavo.ac;

public final class FallLedger {
    public record Landing(Vec point, double distance, long at, boolean nativeEvent) {
    }

    private Vec point;
    private double distance;
    private int descents;
    private long lastAt;
    /**
     * Long.MIN_VALUE means no native event has been seen, so the 150 ms test in accept fails.
     */
    private long nativeAt = Long.MIN_VALUE;
    private Landing landing;

    public synchronized void reset() {
        point = null;
        distance = 0;
        descents = 0;
        lastAt = 0;
        nativeAt = Long.MIN_VALUE;
        landing = null;
    }

    public synchronized void accept(Vec current, boolean grounded, long at) {
        if (current == null || !current.finite()) {
            reset();
            return;
        }
        // Restart tracking on time gaps, clock reversal or teleport-sized jumps
        if (point != null && (at < lastAt || at - lastAt > 500 || current.distance(point) > 8)) reset();
        if (point != null) {
            double loss = point.y() - current.y();
            // Drops of 0.003 or less are ignored, and upward movement never subtracts from the
            // total.
            if (loss > 0.003) {
                distance += loss;
                descents++;
            }
            if (grounded) {
                // A landing needs more than 3.5 blocks over at least 3 descending updates, and
                // only the first pending landing is kept until poll takes it.
                if (distance > 3.5 && descents >= 3 && landing == null)
                    landing = new Landing(current, distance, at, nativeAt >= at - 150);
                // Any ground contact clears the totals, whether or not a landing was recorded.
                distance = 0;
                descents = 0;
            }
        }
        point = current;
        lastAt = at;
    }

    public synchronized void nativeEvent(long at) {
        nativeAt = at;
        // A native event arriving after the landing, or no more than 150 ms before it, marks the
        // pending landing as native.
        if (landing != null && at >= landing.at - 150)
            landing = new Landing(landing.point, landing.distance, landing.at, true);
    }

    public synchronized Landing poll(long now) {
        // A landing is held for at least 100 ms so a late native event can still attach, and one
        // polled after 400 ms is cleared and discarded; for a landing at 1000, polling at 1050
        // returns null and keeps it, at 1200 returns it, and at 1500 returns null and clears it.
        if (landing == null || now - landing.at < 100) return null;
        Landing value = landing;
        landing = null;
        return now - value.at <= 400 ? value : null;
    }

    public synchronized double distance() { return distance; }
    public synchronized Vec point() { return point; }
    public synchronized long lastAt() { return lastAt; }
}
