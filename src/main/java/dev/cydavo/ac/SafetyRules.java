/*
 * Decides whether a player's current state lets checks be judged: reason returns a short tag for
 * the first blocking condition it finds, or null when none applies. Player flags are tested first,
 * then telemetry freshness, server health and network quality, so the tag reflects the earliest
 * condition in that order.
 */
package dev.cydavo.ac;

public final class SafetyRules {
  public record Limits(int maxPingMs, int maxJitterMs, double minTps, double maxTickMs,
                       long recoveryMs, long joinGraceMs, long teleportGraceMs, long maxQueueAgeMs) {}
  public record Health(double tps, double tickMs, boolean warmedUp, long graceUntil) {}
  public record Guard(boolean online, boolean exempt, boolean frozen, boolean bedrock,
                      int pingMs, int jitterMs, long graceUntil, long sampledAt, long epoch) {}

  private SafetyRules() {}

  public static String reason(long now, Guard g, Health h, Limits l) {
    if (g == null || !g.online()) return "offline";
    if (g.exempt()) return "bypass";
    if (g.frozen()) return "icheck";
    if (g.bedrock()) return "bedrock";
    // телеметрия должна быть достаточно свежей
    if (now - g.sampledAt() > 2500) return "stale-health";
    if (!h.warmedUp()) return "warming-up";
    // Server grace, low TPS and slow ticks all share the single server-lag tag.
    if (now < h.graceUntil() || h.tps() < l.minTps() || h.tickMs() > l.maxTickMs()) return "server-lag";
    if (g.pingMs() > l.maxPingMs()) return "high-ping";
    if (g.jitterMs() > l.maxJitterMs()) return "jitter";
    if (now < g.graceUntil()) return "grace";
    return null;
  }
}
