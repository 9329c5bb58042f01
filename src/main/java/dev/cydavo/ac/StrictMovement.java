/*
 * Judges one position update at a time for horizontal speed, unsupported ascent, renewed jumps in
 * mid-air, long airtime and flat travel across a fluid surface, and returns the name of the failed
 * check or null. evaluate only reads state, and accept writes the horizontal credit, ground
 * height, air timer and surface-travel counters that the next evaluate reads, so each move is
 * evaluated and then accepted. Both methods are synchronized over the same fields, and untrusted,
 * exempt or uncovered input clears them through reset.
 */
package dev.cydavo.ac;

final class StrictMovement {
  private long lastAt = -1L, airAt = -1L, fluidAt = -1L;
  private int airSamples, fluidSamples;
  private double previousDy, groundY, credit, fluidPath;
  private boolean grounded;
  private Vec lastGround;

  synchronized void reset() { lastAt = airAt = fluidAt = -1L; airSamples=fluidSamples=0; previousDy=credit=fluidPath=0; grounded=false; }
  synchronized Vec lastGround() { return lastGround; }

  synchronized String evaluate(Vec from, Vec to, MotionModel.Context ctx, TerrainFrame frame,
      long now, boolean fly, boolean air, boolean fluids, double epsilon) {
    if (from == null || to == null || !from.finite() || !to.finite() || frame == null || !frame.known()
        || !frame.covers(from) || !frame.covers(to) || frame.exempt() || ctx.privileged() || ctx.special()
        || ctx.impulseUntil() > now) { reset(); return null; }
    long dt = lastAt < 0 ? 50L : now - lastAt;
    // A clock that went backwards or a gap over 400 ms makes the stored state stale, so it is
    // cleared rather than compared.
    if (dt < 0 || dt > 400L) { reset(); return null; }
    // Only accept sets lastAt, so the first move after a reset is never judged.
    if (lastAt < 0) { return null; }
    double dy = to.y() - from.y();
    double h = Math.hypot(to.x() - from.x(), to.z() - from.z());
    boolean supportFrom = frame.supported(from), supportTo = frame.supported(to);
    boolean liquid = frame.immersed(from) || frame.immersed(to);
    boolean waterSurface = frame.fluidPlane(from) && frame.fluidPlane(to) && !supportFrom && !supportTo;
    // Surface travel is flagged only after 350 ms and five accepted surface samples, a path over
    // 0.45 including this move, and a vertical change under 0.006.
    if (fluids && waterSurface && fluidAt >= 0 && now - fluidAt >= 350L && fluidSamples >= 5
        && fluidPath + h > 0.45D && Math.abs(dy) < 0.006D) return "Jesus";
    if (liquid || waterSurface) return null;
    // Allowance example: horizontalPerTick 0.2 gives 5.2 blocks per second; slack is max(0.9, 0.6)
    // plus 100 ms ping times 0.002, so 1.1; with credit 0.3 and dt 50, gain is min(1.1, 0.3 +
    // 0.26) = 0.56.
    double speed = Math.max(0.1D, ctx.horizontalPerTick()) * 20D * 1.3D;
    double slack = Math.max(0.9D, ctx.horizontalPerTick() * 3D) + Math.min(0.8D, Math.max(0,ctx.ping()) * .002D);
    double gain = lastAt < 0 ? slack : Math.min(slack, credit + speed * dt / 1000D);
    if (h > gain + epsilon) return "Speed";
    if (fly && supportFrom && !supportTo && dy > Math.max(0.6D, ctx.jumpVelocity() + epsilon)) return "Fly";
    if (!supportFrom && !supportTo && !frame.headObstructed() && airAt >= 0 && airSamples >= 2) {
      if (fly && grounded && to.y() - groundY > MotionModel.maxJumpRise(ctx.jumpVelocity(), ctx.gravity())
          + epsilon) return "Fly";
      if (air && previousDy < -0.035D && dy > Math.max(0.12D, epsilon * 2D)) return "AirJump";
      // Example: jumpVelocity 0.42 and gravity 0.08 give 10.5 ticks up and down, 525 ms plus 100
      // is 625, raised to the 800 ms floor.
      long maximalAirtime = Math.max(800L,
          100L + (long)Math.ceil(2D * Math.max(0D, ctx.jumpVelocity()) / Math.max(.01D, ctx.gravity()) * 50D));
      if (fly && now - airAt > maximalAirtime && airSamples >= 10 && dy >= -0.025D
          && from.y() > groundY + 0.35D) return "Fly";
    }
    return null;
  }

  synchronized void accept(Vec from, Vec to, MotionModel.Context ctx, TerrainFrame frame, long now) {
    if (from == null || to == null || frame == null || !frame.known() || !frame.covers(to)
        || frame.exempt() || ctx.privileged() || ctx.special() || ctx.impulseUntil() > now) { reset(); return; }
    long dt = lastAt < 0 ? 50L : Math.max(0L, now - lastAt);
    if (dt > 400L) { reset(); dt = 50L; }
    double h = Math.hypot(to.x()-from.x(), to.z()-from.z());
    double rate = Math.max(0.1D, ctx.horizontalPerTick()) * 20D * 1.3D;
    double slack = Math.max(0.9D, ctx.horizontalPerTick() * 3D) + Math.min(0.8D, Math.max(0,ctx.ping()) * .002D);
    // Credit is whatever allowance this move left unused, floored at zero, and carries into the
    // next evaluate.
    credit = Math.max(0, (lastAt < 0 ? slack : Math.min(slack, credit + rate * dt / 1000D)) - h);
    boolean supportFrom = frame.supported(from), supportTo = frame.supported(to);
    // A supported destination is applied after this, so a landing clears the air timer even when
    // the move also started on ground.
    if (supportFrom) { groundY = from.y(); airAt=now; airSamples=0; grounded=true; lastGround=from; }
    if (supportTo) { groundY = to.y(); airAt=-1L; airSamples=0; grounded=true; lastGround=to; }
    else if (!frame.immersed(to) && !frame.fluidPlane(to)) {
      // The air timer and ground height start on the first unsupported sample, taken from where
      // the move left.
      if (airAt < 0L) { airAt=now; groundY=from.y(); grounded=false; }
      airSamples++;
    } else { airAt=-1L; airSamples=0; }
    boolean waterSurface = frame.fluidPlane(from) && frame.fluidPlane(to) && !supportFrom && !supportTo;
    if (waterSurface && Math.abs(to.y() - from.y()) < 0.006D) {
      if (fluidAt < 0L) fluidAt=now;
      fluidSamples++; fluidPath += h;
    } else { fluidAt=-1L; fluidSamples=0; fluidPath=0; }
    previousDy=to.y()-from.y(); lastAt=now;
  }
}
