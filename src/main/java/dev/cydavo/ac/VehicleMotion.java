/*
 * Tracks one vehicle's last accepted position and judges each claimed move against it, returning
 * an accept or a reject decision. movement() checks coordinates and orientation, then caps the
 * size of a single step, and only when the frame is recent and trusted and no grace window is open
 * does it apply a horizontal credit that refills with time and a history of airborne heights.
 * authorize and velocity reset tracking and open grace windows that loosen or skip those checks,
 * while reconcile and observe replace the reference point. Every method is synchronized on the
 * instance, so callers on different threads share one consistent state.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class VehicleMotion {
  /**
   * One native-frame height sample; the deque is trimmed to about 1200 ms and at most 64 entries.
   */
  private record Air(long at, double y) {}
  private final ArrayDeque<Air> air = new ArrayDeque<>();
  private UUID identity;
  private Vec point;
  private Vec safe;
  private Vec force = Vec.ZERO;
  /**
   * A value of -1 means there is no credit baseline, so the next continuous move starts with a
   * full credit.
   */
  private long budgetAt = -1L;
  private long airSince = -1L;
  private long permitUntil;
  private long forceUntil;
  private long complexUntil;
  private long lastNativeAt = -1L;
  private long lastFlightAt = -1L;
  private double credit;
  private double launchY;
  private int speedExcess;
  private int flightExcess;

  /**
   * Drops the reference point so the next movement adopts the frame's point; safe, identity and
   * every deadline are kept.
   */
  synchronized void clear() {
    point = null;
    clearAir();
    budgetAt = -1;
    speedExcess = 0;
  }

  private void clearAir() {
    air.clear();
    lastFlightAt = lastNativeAt = airSince = -1;
    flightExcess = 0;
  }

  /**
   * Resets tracking and opens a 1500 ms permit, during which the first identity seen keeps this
   * point instead of clearing it.
   */
  synchronized void authorize(Vec placedPoint, long now) {
    if (placedPoint == null || !placedPoint.finite()) return;
    clear();
    point = placedPoint;
    safe = placedPoint;
    permitUntil = now + 1500L;
  }

  /**
   * Returns true only when the point actually moved; a difference under 1e-6 counts as unchanged,
   * and credit and air history are left alone.
   */
  synchronized boolean reconcile(Vec authoritative, long now) {
    if (authoritative == null || !authoritative.finite()
        || point != null && point.distance(authoritative) < 1.0E-6) return false;
    point = authoritative;
    return true;
  }

  synchronized void velocity(Vec claimed, long now) {
    if (!claimed.finite() || claimed.length() <= 1.0E-5) return;
    force = claimed;
    // The launch window lasts at least 3000 ms, or longer when the impulse calls for it.
    forceUntil = now + Math.max(3000L, MotionModel.impulseGraceMillis(claimed));
    clear();
  }

  synchronized Vec safe() {
    return safe;
  }

  synchronized MotionModel.Decision movement(
      Vec claimed, float yaw, float pitch, VehicleFrame frame, long now, boolean trustworthy) {
    // Each axis is bounded to ±30,000,000.
    if (claimed == null || !claimed.finite() || Math.abs(claimed.x()) > 30_000_000
        || Math.abs(claimed.y()) > 30_000_000 || Math.abs(claimed.z()) > 30_000_000)
      return MotionModel.Decision.reject("InvalidPosition",
        "nonfinite or out-of-world vehicle position");
    if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90f)
      return MotionModel.Decision.reject("InvalidRotation", "invalid vehicle orientation");

    // A change of vehicle keeps the stored point only after an authorized placement, that is when
    // no identity was set yet and the permit is still open; otherwise tracking and safe are
    // dropped.
    if (!frame.identity().equals(identity)) {
      boolean acceptedPlacement = identity == null && point != null && now < permitUntil;
      identity = frame.identity();
      if (!acceptedPlacement) { clear(); safe = null; }
    }
    if (point == null) point = frame.point();

    Vec distance = claimed.subtract(point);
    double horizontal = distance.horizontal();
    if (frame.complex()) complexUntil = Math.max(complexUntil, now + 1500L);
    boolean launch = now < forceUntil;
    // During a launch the limits scale with the force: a horizontal force of 0.5 gives max(6, 5.5)
    // = 6, and 1.0 gives 8.5.
    double horizontalLimit = launch ? Math.max(6d, force.horizontal() * 6d + 2.5d)
        : now < complexUntil ? 25d : 6d;
    double verticalLimit = launch ? Math.max(8d, Math.abs(force.y()) * 6d + 2.5d) : 8d;
    // Frames that are not trustworthy skip the jump check entirely.
    if (trustworthy && (horizontal > horizontalLimit || Math.abs(distance.y()) > verticalLimit))
      return MotionModel.Decision.reject("VehicleFly", "unapproved vehicle jump");
    boolean continuity = trustworthy && frame.known() && now - frame.at() < 750 && now >= frame.graceUntil()
        && now >= permitUntil && !launch && now >= complexUntil;
    if (frame.known() && (frame.water() || frame.supported())) safe = frame.point();
    // Without continuity the move is accepted as is, and speed and air tracking restart.
    if (!continuity) {
      point = claimed;
      clearAir();
      budgetAt = -1;
      speedExcess = 0;
      return MotionModel.Decision.ok();
    }

    // Horizontal travel is paid from a credit that refills with elapsed time.
    double carryLimit = 4d;
    if (budgetAt < 0L) { budgetAt = now; credit = carryLimit; }
    // Credit refills by 0.013 per elapsed millisecond, capped at 4; for example a credit of 1
    // after 100 ms becomes 2.3, so a 2.5 step exceeds 2.45 and counts as excess, leaving a credit
    // of -0.2.
    credit = Math.min(carryLimit, credit + Math.max(0L, now - budgetAt) * .013d);
    budgetAt = now;
    if (horizontal > credit + .15d) {
      // Each compliant move lowers the excess count by one, so the count reaches 4 and rejects
      // only when excessive moves outnumber compliant ones.
      if (++speedExcess >= 4) return MotionModel.Decision.reject("VehicleSpeed",
        "vehicle path exceeds real-time allowance");
    } else speedExcess = Math.max(0, speedExcess - 1);
    // Debt is floored at -4, which limits how long repayment can take.
    credit = Math.max(-carryLimit, credit - horizontal);

    if (frame.water() || frame.supported()) {
      safe = frame.point();
      clearAir();
      launchY = frame.point().y();
    } else {
      // The launch height is taken from the first unsupported frame.
      if (airSince < 0L) { airSince = frame.at(); launchY = frame.point().y(); }
      // Only newer native frame times add samples, so repeated frames are not counted twice.
      if (frame.at() > lastNativeAt) {
        air.addLast(new Air(frame.at(), frame.point().y()));
        lastNativeAt = frame.at();
        while (air.size() > 1 && frame.at() - air.peekFirst().at() > 1200) air.removeFirst();
        while (air.size() > 64) air.removeFirst();
        // Rising means being airborne for at least 600 ms and more than 1.2 above the launch
        // height; stationary means being airborne for at least 1400 ms with a history spanning at
        // least 750 ms that has fallen no more than 1.2 since its oldest sample.
        boolean rising = frame.at() - airSince >= 600 && frame.point().y() - launchY > 1.2;
        boolean stationary = frame.at() - airSince >= 1400 && !air.isEmpty()
            && frame.at() - air.peekFirst().at() >= 750
            && frame.point().y() - air.peekFirst().y() > -1.2;
        if (rising || stationary) flightExcess = Math.min(20, flightExcess + 1);
        else flightExcess = Math.max(0, flightExcess - 1);
        lastFlightAt = frame.at();
      }
      // The reject fires only while the frame's time matches the last evaluated sample.
      if (flightExcess >= 4 && frame.at() == lastFlightAt)
        return MotionModel.Decision.reject("VehicleFly",
          frame.point().y() - launchY > 1.2 ? "unsupported native boat ascent"
              : "persistent unsupported native boat hover");
    }
    point = claimed;
    return MotionModel.Decision.ok();
  }

  /**
   * Unlike clear, this keeps a reference point, here the given position, while resetting speed and
   * air tracking.
   */
  synchronized void observe(Vec actual) {
    point = actual;
    clearAir();
    budgetAt = -1;
    speedExcess = 0;
  }

  /**
   * Durations are clamped at zero, and nativeSampleAgeMs is -1 when no sample exists.
   */
  synchronized Map<String, Object> diagnostic(long now) {
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("point", point); data.put("safe", safe);
    data.put("airMs", airSince < 0L ? 0L : Math.max(0L, now - airSince));
    data.put("credit", credit);
    data.put("speedExcess", speedExcess); data.put("flightExcess", flightExcess);
    data.put("permitMs", Math.max(0L, permitUntil - now));
    data.put("forceMs", Math.max(0L, forceUntil - now));
    data.put("complexMs", Math.max(0L, complexUntil - now));
    data.put("nativeSampleAgeMs", lastNativeAt < 0L ? -1L : Math.max(0L, now - lastNativeAt));
    data.put("nativeAirHistory", air.stream()
        .map(sample -> Map.<String, Object>of("ageMs", Math.max(0L, now - sample.at()),
          "y", sample.y()))
        .toList());
    return data;
  }
}
