/*
 * Tracks how long each block position has kept the same state string, treating a block as stable
 * only after it stays unchanged and regularly seen for a delay that grows with packet latency.
 */
package dev.cydavo.ac;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class SolidHistory {
  private record Seen(String state, long since, long last) {}
  record Key(UUID world, int x, int y, int z) {}
  private final Map<Key, Seen> data = new HashMap<>();

  boolean stable(Key key, String state, long now, int packetDelayMs) {
    Seen old = data.get(key);
    // A gap over 1200 ms, a backwards clock or a changed state restarts timing; the map is wiped
    // at 8192 entries.
    if (old == null || !old.state.equals(state) || now - old.last > 1200L || now < old.last) {
      if (data.size() >= 8192) data.clear();
      data.put(key, new Seen(state, now, now));
      return false;
    }
    data.put(key, new Seen(state, old.since, now));
    // не меньше 350 мс, даже при малой сетевой задержке
    long validation = Math.max(350L, packetDelayMs + 250L);
    return now - old.since >= validation;
  }

  void invalidate(Key key) { data.remove(key); }
  void clear() { data.clear(); }
}
