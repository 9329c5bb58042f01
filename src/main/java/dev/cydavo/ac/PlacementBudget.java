/*
 * Tracks a credit for placements that refills at 0.021 per millisecond up to 16, spends one per
 * counted placement and floors at -32, raising a notice when over-budget placements pile up over a
 * long enough span.
 */
package dev.cydavo.ac;

import java.util.Map;

final class PlacementBudget {
    private long at = -1L;
    private long since = -1L;
    private long lastNotice = -10_000L;
    private DigTracker.Key previous;
    private double credit = 16.0D;
    private int excess;
    private int samples;

    void clear() {
        at = -1L;
        since = -1L;
        previous = null;
        credit = 16.0D;
        excess = 0;
        samples = 0;
    }

    boolean place(DigTracker.Key target, long at) {
        // A first call, a clock running backwards or a gap over one second restarts the budget,
        // though lastNotice survives.
        if (this.at < 0L || at < this.at || at - this.at > 1_000L) {
            clear();
            since = at;
        }
        if (target.equals(previous) && at - this.at < 100L) {
            return false;
        }
        credit = Math.min(16.0D, credit + Math.max(0L, at - this.at) * 0.021D);
        this.at = at;
        previous = target;
        credit = Math.max(-32.0D, credit - 1.0D);
        samples = samples + 1;
        // Example: placing every 20 ms refills 0.42 and spends 1, so credit falls by 0.58 per
        // placement and goes negative on about the 28th; excess then climbs by one per placement
        // and drops by two once credit is positive.
        excess = credit < 0.0D ? excess + 1 : Math.max(0, excess - 2);
        if (excess >= 8 && samples >= 48 && at - since >= 2_000L && at - lastNotice >= 4_000L) {
            lastNotice = at;
            return true;
        }
        return false;
    }

    Map<String, Object> diagnostic(long now) {
        return Map.of(
                "credit", credit,
                "excessBuffer", excess,
                "samples", samples,
                "spanMs", since < 0L ? 0L : Math.max(0L, now - since),
                "advisoryOnly", true
        );
    }
}
