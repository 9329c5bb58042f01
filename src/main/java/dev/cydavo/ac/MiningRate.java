package dev.cydavo.ac;

import java.util.Map;

/** Per-player smoothed mining-event budget. */
final class MiningRate {
    private long at = -1L;
    private long since = -1L;
    private long lastKeyAt = -1L;
    private DigTracker.Key lastKey;
    private double credit = 12.0;
    private int excess;
    private int samples;

    /** Charges one start; repeated packets for the same key within 100 ms count once. */
    boolean attempt(DigTracker.Key key, long now) {
        // A repeat within 100 ms is not charged and never flags.
        if (key.equals(lastKey) && now - lastKeyAt < 100L) {
            return false;
        }
        lastKey = key;
        lastKeyAt = now;
        // The first call, or a gap over 1 s, resets the budget and window.
        if (at < 0L || now - at > 1000L) {
            credit = 12.0;
            since = now;
            excess = 0;
            samples = 0;
        }
        // Refills 0.02 per ms (20/s), capped at 12; each start costs 1, floored at -24.
        credit = Math.min(12.0, credit + Math.max(0L, now - at) * 0.02);
        at = now;
        credit = Math.max(-24.0, credit - 1.0);
        ++samples;
        excess = credit < -0.5 ? excess + 1 : Math.max(0, excess - 1);
        // Steady 30 starts per second lose about 0.33 credit each.
        return excess >= 4 && samples >= 40 && now - since >= 1_500L;
    }

    Map<String, Object> diagnostic(long now) {
        return Map.of(
                "credit", credit,
                "excessBuffer", excess,
                "samples", samples,
                "spanMs", since < 0L ? 0L : Math.max(0L, now - since));
    }
}
