/*
 * Sorts each move into solid support, inside fluid, ordinary air or travel along a pure fluid
 * surface, and rejects repeated unsupported ascents and sustained surface travel. Untrusted input,
 * privilege, teleports, impulses, non-standard gravity or uncovered or exempt terrain clear every
 * counter and record the cause in route, which diagnostic reports with the counters. previousAt
 * and previousDy advance only on samples at least 25 ms apart, so bursts of packets are compared
 * with the last spaced sample.
 */
package dev.cydavo.ac;

import java.util.Map;

/** Categorically separates environment-free air from supported or liquid travel before evaluating air physics. */
final class SurfaceMotion {
  private long previousAt = -1L, liquidSince = -1L;
  private double previousDy, liquidY, liquidPath;
  private int airSamples, reboostBuffer, liquidSamples;
  private String route = "initial";

  void clear() { previousAt = -1L; airSamples = reboostBuffer = 0; resetLiquid(); route = "reset"; }
  private void resetLiquid() { liquidSince = -1L; liquidSamples = 0; liquidPath = 0D; }

  MotionModel.Decision evaluate(Vec from, MotionModel.Move move, MotionModel.Context context,
      TerrainFrame frame, long now, boolean trustworthy, boolean airJump, boolean jesus, boolean teleport) {
    if (!move.position() || from == null) return MotionModel.Decision.ok();
    Vec to = move.point();
    double dy = to.y() - from.y();
    long dt = previousAt < 0 ? -1L : now - previousAt;
    // Air physics here assume gravity 0.08, so any other gravity skips evaluation.
    if (!trustworthy || context.privileged() || teleport || now < context.impulseUntil()
        || Math.abs(context.gravity() - 0.08D) > 1.0E-5D || !frame.covers(from) || !frame.covers(to) || frame.exempt()) {
      clear();
      route = !trustworthy ? "safety" : context.privileged() ? "privileged" : teleport ? "teleport"
          : now < context.impulseUntil() ? "impulse" : Math.abs(context.gravity() - 0.08D) > 1.0E-5D
          ? "custom-gravity" : frame.exempt() ? "environment" : "geometry";
      return MotionModel.Decision.ok();
    }
    // While falling, a solid top within reach also counts: previousDy -0.1 allows a drop of
    // max(0.18, 0.26) = 0.26.
    boolean supported = frame.supported(from) || frame.supported(to)
        || (previousDy < 0D && frame.canLand(from, Math.max(0.18D, Math.abs(previousDy) * 2D + 0.06D)));
    boolean immersed = frame.immersed(from) || frame.immersed(to);
    // Example rise: jumpVelocity 0.42 needs dy of at least 0.273; previousDy -0.05 and dy 0.3
    // differ by 0.35, over 0.18, so the buffer grows, and a second rise in a row rejects.
    if (airJump && !supported && !immersed && !frame.headObstructed() && dt >= 25L && dt <= 125L && airSamples >= 3) {
      boolean jumpRise = dy >= Math.min(0.28D, context.jumpVelocity() * 0.65D)
          && previousDy <= 0.10D && dy - previousDy > 0.18D;
      boolean morePower = reboostBuffer > 0 && dy > 0.12D;
      reboostBuffer = jumpRise || morePower ? reboostBuffer + 1 : 0;
      if (reboostBuffer >= 2) {
        route = "air-reboost";
        return MotionModel.Decision.reject("AirJump", "unsupported renewed ascent dy=" + RiskEngine.round(dy)
            + " previous=" + RiskEngine.round(previousDy));
      }
    } else reboostBuffer = 0;
    if (supported || immersed || dt > 125L || dt < 0L) airSamples = 0;
    else if (dt >= 25L) airSamples++;
    if (dt >= 25L || previousAt < 0L) { previousAt = now; previousDy = dy; }
    if (jesus && !frame.headObstructed() && frame.fluidPlane(to) && !immersed) {
      // Travel restarts when height drifts more than 0.13 from the starting surface or the gap
      // exceeds 1.2 s.
      if (liquidSince < 0L || Math.abs(to.y() - liquidY) > 0.13D || dt > 1_200L) {
        liquidSince = now; liquidY = to.y(); liquidPath = 0D; liquidSamples = 0;
      }
      if (dt >= 25L) { liquidSamples++; liquidPath += to.subtract(from).horizontal(); }
      route = "pure-fluid-plane";
      // Rejects after 1.2 s with 16 samples and 1.6 blocks of path, or after 3 s with at least
      // three samples.
      if (now - liquidSince >= 1_200L && (liquidSamples >= 16 && liquidPath >= 1.6D
          || now - liquidSince >= 3_000L && liquidSamples >= 3))
        return MotionModel.Decision.reject("Jesus", "sustained unsupported fluid-plane travel path="
            + RiskEngine.round(liquidPath) + " ms=" + (now - liquidSince));
    } else { resetLiquid(); route = supported ? "solid-support" : immersed ? "inside-fluid" : "ordinary-air"; }
    return MotionModel.Decision.ok();
  }

  Map<String,Object> diagnostic(long now) {
    return Map.of("route", route, "airSamples", airSamples, "previousDy", previousDy,
        "reboostBuffer", reboostBuffer, "liquidTimeMs", liquidSince < 0L ? 0L : Math.max(0L, now-liquidSince),
        "liquidSamples", liquidSamples, "liquidPath", liquidPath);
  }
}
