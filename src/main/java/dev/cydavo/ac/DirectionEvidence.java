/*
 * Tracks repeated attacks on each target entity id while the attack relation stays confirmed, and
 * reports confirmation once enough spaced samples cover enough time and a later frame than the
 * first attack has been seen. Each attack call both updates the target's entry and evaluates it,
 * frame prunes stale entries and those whose id passes the predicate, and diagnostic exposes the
 * current entries. All methods synchronize on the instance and share the pending map, whose
 * insertion order makes the first key the oldest tracked target.
 */
package dev.cydavo.ac;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

final class DirectionEvidence {
    private static final long WINDOW_MS = 1_200L;
    private static final long MINIMUM_SPACING_MS = 40L;
    private static final long MINIMUM_SPAN_MS = 150L;
    private static final int MINIMUM_SAMPLES = 3;
    private static final int MAX_TARGETS = 8;
    private final LinkedHashMap<Integer, Entry> pending = new LinkedHashMap<>();

    record Result(int samples, long spanMs, boolean futureFrame, boolean confirmed) {
    }

    synchronized Result attack(int target, boolean relationConfirmed, long now, long frame) {
        // Entries idle for more than 1200 ms are dropped before the lookup, so a target attacked
        // again after a pause starts over with a fresh entry.
        pending.entrySet().removeIf(entry -> now - entry.getValue().last > WINDOW_MS);
        // An unconfirmed relation discards any progress for this target, so samples only
        // accumulate over an unbroken run of confirmed attacks.
        if (!relationConfirmed) {
            pending.remove(target);
            return new Result(0, 0, false, false);
        }
        Entry entry = pending.get(target);
        if (entry == null) {
            entry = new Entry(now, frame);
            pending.put(target, entry);
            // Evict the oldest tracked targets first
            while (pending.size() > MAX_TARGETS) pending.remove(pending.keySet().iterator().next());
        } else if (now - entry.counted >= MINIMUM_SPACING_MS) {
            // Attacks less than 40 ms after the last counted one refresh last but add no sample;
            // for example, attacks at 0, 30, 50 and 100 ms count at 0, 50 and 100, giving 3.
            entry.count++;
            entry.counted = now;
        }
        entry.last = now;
        // The span is measured from the entry's first attack, not from the first counted sample
        // after it.
        long span = Math.max(0, now - entry.first);
        // The boundary is the frame of the attack that created the entry, so this requires a
        // strictly later frame.
        boolean futureFrame = frame > entry.boundary;
        // All three conditions must hold, for example 3 samples, a span of at least 150 ms and a
        // later frame.
        return new Result(entry.count, span, futureFrame,
                entry.count >= MINIMUM_SAMPLES && span >= MINIMUM_SPAN_MS && futureFrame);
    }

    synchronized void frame(long now, IntPredicate trusted) {
        pending.entrySet().removeIf(entry -> now - entry.getValue().last > WINDOW_MS || trusted.test(entry.getKey()));
    }

    synchronized void clear() {
        pending.clear();
    }

    synchronized List<Map<String, Object>> diagnostic(long now) {
        return pending.entrySet().stream().map(entry -> Map.<String, Object>of(
                "targetEntityId", entry.getKey(),
                "samples", entry.getValue().count,
                "spanMs", Math.max(0L, now - entry.getValue().first),
                "initialMovementBoundary", entry.getValue().boundary)).toList();
    }

    private static final class Entry {
        long first;
        long last;
        long counted;
        long boundary;
        /**
         * The attack that creates the entry counts as the first sample.
         */
        int count = 1;

        Entry(long first, long boundary) {
            counted = first;
            last = first;
            this.first = first;
            this.boundary = boundary;
        }
    }
}
