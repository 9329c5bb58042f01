/*
 * Counts spaced-out preventions from verified checks within one window and turns them into a
 * snapshot whose policy names the prevented check once enough repetitions over a long enough span
 * are recorded.
 */
package dev.cydavo.ac;

import java.util.LinkedHashSet;
import java.util.Set;

final class PreventionLedger {
    private final Set<String> checks = new LinkedHashSet<>();
    private int count;
    private long first = -1L;
    private long last = -1L;

    void reset() {
        count = 0;
        first = -1L;
        last = -1L;
        checks.clear();
    }

    int count() {
        return count;
    }

    boolean add(long at, String check, PreventionOptions options) {
        String key = CheckClassifier.classify(check, false).key();
        if (!options.enabled() || !RiskLedger.VERIFIED.contains(key)) {
            return false;
        }
        // Out-of-order times are ignored, a gap over resetMs starts a new window, and a gap under
        // intervalMs is not counted; with a 900 ms interval, events at 0, 500 and 1000 count as
        // two.
        if (last >= 0L && at < last) {
            return false;
        }
        if (last >= 0L && at - last > options.resetMs()) {
            reset();
        }
        if (last >= 0L && at - last < options.intervalMs()) {
            return false;
        }
        if (first < 0L) {
            first = at;
        }
        last = at;
        count++;
        checks.add(key);
        return true;
    }

    RiskLedger.Snapshot snapshot(PreventionOptions options) {
        long span = first < 0L ? 0L : last - first;
        // A single distinct check yields its key, several yield mixed.
        String dominant = checks.size() == 1 ? checks.iterator().next() : "mixed";
        String policy = count >= options.repetitions() && span >= options.minSpanMs()
                ? "prevented-" + dominant : null;
        return new RiskLedger.Snapshot(count, count, count, count, span, 0, policy);
    }
}
