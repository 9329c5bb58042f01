/*
 * Tracks one player's accepted position, rotation and pending server teleports under the object
 * lock, and judges each client movement packet against limits derived from the supplied physics
 * context. movement() first rejects non-finite or out-of-range values, then accepts any packet
 * landing on a pending teleport, and otherwise applies a hard per-packet delta limit, the surface
 * and item-use checks, a time-refilled distance credit and an air-time tracker before storing the
 * new point. authorize() queues expected destinations that confirm() or a matching move consumes,
 * and clearSoft() drops the accumulated buffers whenever the position is set from outside. timer()
 * keeps a separate packet-rate credit.
 */
package dev.cydavo.ac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/** Server-perspective movement model. */
public final class MotionModel {
    /** A client movement packet: optional position, optional rotation and the ground flag. */
    public record Move(boolean position, Vec point, boolean rotation, float yaw, float pitch, boolean ground) {
    }

    /** Decision returned by the movement model. */
    public record Decision(boolean block, String check, String detail) {
        static Decision ok() {
            return new Decision(false, null, "");
        }

        static Decision reject(String check, String detail) {
            return new Decision(true, check, detail);
        }
    }

    /** Physics inputs for one movement evaluation. */
    public record Context(long at, Vec serverPosition, boolean privileged, boolean special, boolean supported,
            double horizontalPerTick, double jumpVelocity, double gravity, long impulseUntil, Vec impulse, int ping,
            boolean usingItem) {
    }

    /**
     * until is the expiry, ten seconds after authorization; correction marks a velocity-correction
     * destination, which does not open the teleport grace window.
     */
    private record Teleport(int id, Vec point, long until, boolean correction) {
    }
    /**
     * One airborne height sample and the time it was taken.
     */
    private record Air(long at, double y) {
    }
    /**
     * Oldest first, capped at 16 entries; an id of Integer.MIN_VALUE marks an entry that cannot be
     * confirmed by id.
     */
    private final Deque<Teleport> teleports = new ArrayDeque<>();
    /**
     * Air samples are at least 25 ms apart, at most 128, and trimmed to roughly the last 1200 ms.
     */
    private final Deque<Air> air = new ArrayDeque<>();
    private final SurfaceMotion surface = new SurfaceMotion();
    private final UseMotion use = new UseMotion();
    private Vec point;
    /**
     * Last terrain-supported position, also set by seeding and accepted teleports.
     */
    private Vec safe;
    /**
     * Set only when a speed or item-use check rejects, and cleared at the start of every
     * movement() call.
     */
    private Vec speedCorrection;
    /**
     * Terrain-supported position, or a position reached after three falls that match gravity.
     */
    private Vec lastValidated;
    /**
     * Time and vertical delta of the previous fall sample; -1 means no sample is running.
     */
    private long validatedAt = -1L;
    private double validatedDy;
    private int validatedFallSamples;
    private float yaw;
    private float pitch;
    private long lastAt = -1L;
    private long airSince = -1L;
    private long budgetAt = -1L;
    private long timerAt = -1L;
    private long timerExcessSince = -1L;
    /**
     * Horizontal and upward travel still allowed, in blocks; both may go negative down to minus
     * their cap.
     */
    private double horizontalCredit;
    private double upCredit;
    /**
     * Packet credit for timer(), capped at 30 and spent one per packet.
     */
    private double timerCredit = 30;
    /**
     * Height the current air phase is measured from; it only moves down when a new air phase
     * starts.
     */
    private double launchY;
    private int flightBuffer;
    private int speedBuffer;
    /**
     * Starts far in the past so no teleport grace window is open before the first authorization.
     */
    private long lastTeleportAt = -10_000L;

    /** Returns the current accepted position. */
    public synchronized Vec point() {
        return point;
    }

    /** Correction destination from the last speed or item-use rejection, if any. */
    public synchronized Vec speedCorrection() {
        return speedCorrection;
    }

    /** Returns the most recent terrain-validated position for correction. */
    public synchronized Vec safe() {
        // Uses lastValidated when safe is missing or more than 8 blocks away from it, otherwise
        // safe, falling back to the raw point when neither exists.
        return lastValidated != null && (safe == null || safe.distance(lastValidated) > 8) ? lastValidated : safe == null ? point : safe;
    }

    /** Returns the current server-known yaw. */
    public synchronized float yaw() {
        return yaw;
    }

    /** Returns the current server-known pitch. */
    public synchronized float pitch() {
        return pitch;
    }

    /**
     * True within 750 ms of the last authorization that was not a correction.
     */
    public synchronized boolean recentTeleport(long now) {
        return now - lastTeleportAt <= 750L;
    }

    /** Whether a pending correction teleport ends near the target. */
    public synchronized boolean correctionTarget(Vec target, long now) {
        // Uses the same 0.125 block tolerance as the teleport matching in movement() and
        // authorize().
        return teleports.stream().anyMatch(teleport -> teleport.correction && teleport.until >= now
                && teleport.point.distance(target) < 0.125D);
    }

    /** Diagnostic snapshot of the model state. */
    public synchronized Map<String, Object> diagnostic(long now) {
        var values = new LinkedHashMap<String, Object>();
        values.put("position", point);
        values.put("safePosition", safe);
        values.put("yaw", yaw);
        values.put("pitch", pitch);
        // Null until a move has been accepted.
        values.put("lastMoveAgeMs", lastAt < 0 ? null : Math.max(0L, now - lastAt));
        values.put("horizontalCredit", horizontalCredit);
        values.put("upCredit", upCredit);
        values.put("timerCredit", timerCredit);
        values.put("distanceBudgetActive", budgetAt >= 0);
        values.put("timerBudgetActive", timerAt >= 0);
        values.put("speedBuffer", speedBuffer);
        values.put("flightBuffer", flightBuffer);
        values.put("airTimeMs", airSince < 0 ? 0L : Math.max(0L, now - airSince));
        values.put("launchY", launchY);
        values.put("lastTeleportAgeMs", Math.max(0L, now - lastTeleportAt));
        values.put("surface", surface.diagnostic(now));
        values.put("itemUse", use.diagnostic());
        values.put("lastValidated", lastValidated);
        values.put("pendingTeleports", teleports.stream().filter(teleport -> teleport.until >= now).map(teleport
                -> Map.of("id", teleport.id, "destination", teleport.point, "remainingMs", teleport.until - now,
                        "correction", teleport.correction)).toList());
        return values;
    }

    /** Seeds the model with a first finite position. */
    public synchronized void seed(Vec point) {
        // Only the first finite position sticks; later calls change nothing.
        if (this.point == null && point.finite()) {
            this.point = point;
            this.safe = point;
            this.launchY = point.y();
        }
    }

    /** Stores a known server-authoritative teleport destination. */
    public synchronized void authorize(int id, Vec to, long at) {
        authorize(id, to, at, false);
    }

    /** Stores a known server-authoritative destination, optionally as predicted velocity correction. */
    public synchronized void authorize(int id, Vec to, long at, boolean correction) {
        if (!to.finite()) return;
        // A numbered teleport inherits the correction flag from an unnumbered correction to the
        // same spot authorized at most one second earlier; for example, an unnumbered entry at t=0
        // expires at 10000, and a numbered one at t=800 gives 10000-800=9200, which passes the
        // 9000 test.
        if (id != Integer.MIN_VALUE) {
            for (Teleport value : teleports) if (value.id == Integer.MIN_VALUE && value.correction
                    && value.until - at >= 9_000L && value.point.distance(to) < 0.125D) correction = true;
        }
        teleports.addLast(new Teleport(id, to, at + 10_000L, correction));
        while (teleports.size() > 16) teleports.removeFirst();
        if (!correction) lastTeleportAt = at;
        clearSoft();
        // Correction destinations restart the distance budget nearly empty.
        if (correction) correctionBudget(at);
    }

    /** Accepts the pending teleport with the given id. */
    public synchronized boolean confirm(int id, long now) {
        prune(now);
        // Unnumbered entries can only be consumed by a move that lands on them.
        if (id == Integer.MIN_VALUE) return false;
        Teleport match = null;
        // When ids repeat, the last matching entry wins.
        for (Teleport value : teleports) if (value.id == id) match = value;
        if (match == null) return false;
        acceptTeleport(match, match.point, now);
        return true;
    }

    /**
     * position may differ from value.point by up to the matching tolerance; safe and lastValidated
     * take the authorized point.
     */
    private void acceptTeleport(Teleport value, Vec position, long at) {
        point = position;
        safe = value.point;
        lastValidated = value.point;
        launchY = point.y();
        lastAt = at;
        // Removes the matched entry together with every older one; the removal happens inside the
        // loop condition.
        while (!teleports.isEmpty() && teleports.removeFirst() != value) {
        }
        clearSoft();
        if (value.correction) correctionBudget(at);
    }

    private void correctionBudget(long at) {
        // budgetAt is set so the next budgeted move refills from 0.05 over the elapsed time rather
        // than starting at the full cap.
        horizontalCredit = 0.05D;
        upCredit = 2.5D;
        budgetAt = at;
    }

    private void accept(Move move, long at) {
        if (move.position) point = move.point;
        if (move.rotation) {
            yaw = move.yaw;
            pitch = move.pitch;
        }
        lastAt = at;
    }

    /** Applies already-authorized packets to the server-perspective model. */
    public synchronized void observe(Move move, long at) {
        accept(move, at);
        clearSoft();
    }

    /** Re-seeds the position from an authoritative observation. */
    public synchronized void resync(Vec point, long at) {
        this.point = point;
        lastAt = at;
        clearSoft();
    }

    /**
     * Resets transient check state but keeps point, safe, rotation and the credit values;
     * budgetAt=-1 makes the next budgeted move start from full credit.
     */
    public synchronized void clearSoft() {
        speedCorrection = null;
        air.clear();
        airSince = -1;
        flightBuffer = 0;
        speedBuffer = 0;
        budgetAt = -1;
        timerAt = -1;
        timerCredit = 30;
        timerExcessSince = -1;
        surface.clear();
        use.clear();
        validatedAt = -1;
        validatedFallSamples = 0;
    }

    /** Sets the server-known rotation. */
    public synchronized void serverLook(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    private void prune(long now) {
        teleports.removeIf(value -> value.until < now);
    }

    /** Evaluates a movement packet against the model. */
    public synchronized Decision movement(Move move, Context ctx, long at, boolean trustworthy, boolean checkDynamics) {
        return movement(move, ctx, at, trustworthy, checkDynamics, true);
    }

    public synchronized Decision movement(Move move, Context ctx, long at, boolean trustworthy,
            boolean checkDynamics, boolean fly) {
        return movement(move, ctx, at, trustworthy, checkDynamics, fly, TerrainFrame.UNKNOWN, false, false);
    }

    public synchronized Decision movement(Move move, Context ctx, long at, boolean trustworthy,
            boolean checkDynamics, boolean fly, TerrainFrame frame, boolean airJump, boolean jesus) {
        // Clearing first means speedCorrection only ever describes this packet's rejection.
        speedCorrection = null;
        // Pitch may exceed 90 degrees only by a small float tolerance.
        if (move.rotation && (!Float.isFinite(move.yaw) || !Float.isFinite(move.pitch)
                || Math.abs(move.pitch) > 90.001)) return Decision.reject("InvalidRotation", "nonfinite or out-of-range pitch");
        if (move.position && (!move.point.finite() || Math.abs(move.point.x()) > 30_000_000D
                || Math.abs(move.point.z()) > 30_000_000D || Math.abs(move.point.y()) > 30_000_000D)) {
            return Decision.reject("InvalidPosition", "nonfinite or out-of-world coordinate");
        }
        // Without a physics context the move is accepted unchecked.
        if (ctx == null) {
            observe(move, at);
            return Decision.ok();
        }
        seed(ctx.serverPosition);
        prune(at);
        if (move.position) {
            Teleport exact = null;
            // The last queued teleport within 0.125 blocks wins; accepting it also discards every
            // older entry.
            for (Teleport value : teleports) if (move.point.distance(value.point) < 0.125) exact = value;
            if (exact != null) {
                acceptTeleport(exact, move.point, at);
                // Applies the packet's rotation and timestamp on top of the teleport position.
                accept(move, at);
                return Decision.ok();
            }
        }
        if (ctx.privileged || !checkDynamics) {
            observe(move, at);
            return Decision.ok();
        }
        // Rotation-only packets are checked at the current point.
        Vec checked = move.position ? move.point : point;
        boolean impulse = at < ctx.impulseUntil;
        // When the terrain frame covers the position it decides continuity, otherwise the
        // context's special flag does.
        boolean continuous = frame.known() && frame.covers(checked)
                ? !frame.exempt() && !frame.immersed(checked) : !ctx.special;
        if (move.position) {
            Vec movement = move.point.subtract(point);
            double horizontal = movement.horizontal();
            Limits limit = limits(ctx, at);
            // Hard limit, e.g. non-special with 0.2 per tick allows max(1.25, 0.6) = 1.25 blocks
            // horizontally per packet.
            if (horizontal > limit.horizontal || movement.y() > limit.up || movement.y() < -limit.down) {
                return Decision.reject("Teleport", "unapproved delta h=" + rounded(horizontal)
                        + " y=" + rounded(movement.y()));
            }
            // While any teleport is pending, a large jump away from the server position counts as
            // an unapproved teleport.
            if (!teleports.isEmpty() && move.point.distance(ctx.serverPosition) > 2 && horizontal > 1.5) {
                return Decision.reject("Teleport", "position does not match a pending server teleport");
            }
            Decision surfaceCheck = surface.evaluate(point, move, ctx, frame, at, trustworthy, airJump, jesus,
                    at - lastTeleportAt <= 750L);
            if (surfaceCheck.block()) return surfaceCheck;
            Decision item = use.evaluate(point, checked, ctx, frame, at, trustworthy);
            if (item.block()) {
                // Clamp the correction to the distance allowed for the elapsed time.
                double allowed = ctx.horizontalPerTick * Math.max(0L, Math.min(100L, at - lastAt)) / 50.0D;
                if (horizontal > 0) speedCorrection = point.add(new Vec(movement.x(), 0, movement.z())
                        .multiply(Math.min(1.0D, allowed / horizontal)));
                return item;
            }
            // The distance budget runs only for trustworthy, continuous moves with no active
            // impulse and outside the teleport grace window.
            if (trustworthy && continuous && !impulse && at - lastTeleportAt > 750L) {
                double horizontalPerSecond = Math.max(0.1D, ctx.horizontalPerTick) * 20.0D;
                double bounded = Math.min(0.4D, Math.max(0, ctx.ping) / 1000.0D);
                // E.g. 0.2 per tick gives 4 blocks per second, and a ping of 100 ms gives 0.1, so
                // the cap is 2 + 4 × 0.35 = 3.4 blocks.
                double horizontalCap = 2.0D + horizontalPerSecond * (0.25D + bounded);
                double jumpPerSecond = Math.max(3.5D, ctx.jumpVelocity * 10.0D);
                double upwardCap = 2.5D;
                // A fresh budget starts full.
                if (budgetAt < 0) {
                    horizontalCredit = horizontalCap;
                    upCredit = upwardCap;
                    budgetAt = at;
                }
                long elapsed = Math.max(0, at - budgetAt);
                budgetAt = at;
                // E.g. credit 1.0 and 50 ms at 4 blocks per second refill to 1.2, never above the
                // cap.
                horizontalCredit = Math.min(horizontalCap, horizontalCredit + horizontalPerSecond * elapsed / 1000.0D);
                upCredit = Math.min(upwardCap, upCredit + jumpPerSecond * elapsed / 1000.0D);
                // The 0.15 and 0.2 margins absorb small error; upward travel is only judged under
                // standard 0.08 gravity.
                boolean horizontalOffence = horizontal > horizontalCredit + 0.15D;
                boolean normalGravity = Math.abs(ctx.gravity - 0.08D) <= 1E-5D;
                boolean upwardOffence = normalGravity && Math.max(0.0D, movement.y()) > upCredit + 0.2D;
                // A clean packet lowers the buffer by one, so rejection needs three offences that
                // outnumber the clean packets between them.
                if (!horizontalOffence && !upwardOffence) {
                    speedBuffer = Math.max(0, speedBuffer - 1);
                } else if (++speedBuffer >= 3) {
                    if (horizontalOffence && horizontal > 0) {
                        // The correction keeps the move's direction but shortens it to the
                        // remaining credit, staying at point when the credit is zero or negative.
                        double credit = Math.min(horizontal, Math.max(0.0D, horizontalCredit));
                        speedCorrection = point.add(new Vec(movement.x() * credit / horizontal, 0,
                                movement.z() * credit / horizontal));
                    }
                    return Decision.reject(ctx.usingItem && horizontalOffence ? "NoSlow" : horizontalOffence ? "Speed" : "Fly",
                            horizontalOffence ? "horizontal travel exceeds time credit"
                                    : "upward travel exceeds time credit");
                }
                // Offences below the buffer threshold are still charged, so debt carries over to
                // later packets.
                horizontalCredit = Math.max(-horizontalCap, horizontalCredit - horizontal);
                upCredit = Math.max(-upwardCap, upCredit - Math.max(0.0D, movement.y()));
            } else {
                // Leaving the budgeted state drops the budget, so the next eligible packet starts
                // full again.
                budgetAt = -1;
                speedBuffer = 0;
            }
        }
        boolean standardGravity = !(Math.abs(ctx.gravity - 0.08D) > 1E-5D);
        if (fly && trustworthy && continuous && !impulse && at - lastTeleportAt > 750L && standardGravity) {
            boolean terrainSupport = frame.covers(checked) && frame.supported(checked);
            // The server's supported flag only counts when the checked position lies close to the
            // server position.
            boolean serverSupport = ctx.supported && checked.distance(ctx.serverPosition) < 0.7D
                    && Math.abs(checked.y() - ctx.serverPosition.y()) < 0.25D;
            // An upward step right after a fall may land on the block below the previous position.
            boolean step = move.position && frame.covers(point) && validatedDy < 0
                    && checked.y() > point.y() && checked.y() - point.y() <= ctx.jumpVelocity + 0.08D
                    && frame.canLand(point, Math.max(0.14D, Math.abs(validatedDy) + 0.06D));
            if (!terrainSupport && !serverSupport && !step) {
                // launchY takes the lower of the old value and the take-off height, so a rise is
                // measured from the lowest take-off level.
                if (airSince < 0) {
                    airSince = at;
                    launchY = Math.min(launchY, checked.y());
                }
                if (air.isEmpty() || at - air.peekLast().at >= 25) air.addLast(new Air(at, checked.y()));
                while (air.size() > 128) air.removeFirst();
                while (air.size() > 1 && at - air.peekFirst().at > 1_200) air.removeFirst();

                double apex = maxJumpRise(ctx.jumpVelocity, ctx.gravity);
                // E.g. a jump velocity of 0.42 with gravity 0.08 rises about 1.25 blocks, so this
                // trips after climbing more than about 2.35 blocks and spending over 300 ms in the
                // air.
                boolean tooHigh = checked.y() - launchY > apex + 1.1D && at - airSince > 300;
                // Sustained means over 2.4 s airborne, an oldest sample at least 750 ms old, and a
                // fall of less than 1.15 blocks since that sample.
                boolean sustained = at - airSince > 2_400 && !air.isEmpty()
                        && at - air.peekFirst().at >= 750 && checked.y() - air.peekFirst().y > -1.15D;
                if (tooHigh || sustained) {
                    // Four flagged packets, net of one-per-packet decay, are needed before
                    // rejecting.
                    if (++flightBuffer >= 4) return Decision.reject("Fly", tooHigh
                            ? "above possible jump envelope" : "sustained unsupported air motion");
                } else flightBuffer = Math.max(0, flightBuffer - 1);
            } else {
                // Only terrain support updates safe; server-reported support merely ends the air
                // phase.
                if (terrainSupport) safe = checked;
                launchY = checked.y();
                air.clear();
                airSince = -1;
                flightBuffer = 0;
            }
        } else {
            // Any exempt condition ends the air phase and re-bases launchY.
            air.clear();
            airSince = -1;
            flightBuffer = 0;
            launchY = checked.y();
        }
        if (move.position && trustworthy) {
            if (frame.covers(checked) && frame.supported(checked)) {
                safe = checked;
                lastValidated = checked;
                validatedFallSamples = 0;
            } else if (continuous && !impulse && Math.abs(ctx.gravity - 0.08D) < 1E-5D && !frame.fluidPlane(checked)
                    && !frame.immersed(checked)) {
                // Fall samples are taken only 25 to 125 ms after the previous one and with a drop
                // of at least 0.025.
                double dy = checked.y() - point.y();
                long age = validatedAt < 0 ? -1 : at - validatedAt;
                if (age >= 25 && age <= 125 && dy < -0.025D) {
                    // Compares the drop with the gravity prediction; e.g. a previous dy of -0.0784
                    // predicts (-0.1584) × 0.98 ≈ -0.155, and the new dy must be within 0.09 of
                    // that.
                    boolean consistent = validatedFallSamples > 0 && Math.abs(dy - (validatedDy - 0.08D) * 0.98D)
                            < 0.09D;
                    validatedFallSamples = consistent ? validatedFallSamples + 1 : 1;
                    // Three consistent falls in a row make the position correction-worthy without
                    // terrain support.
                    if (validatedFallSamples >= 3) lastValidated = checked;
                } else validatedFallSamples = 0;
                validatedDy = dy;
                validatedAt = at;
            } else {
                // Any other case ends the fall sample run.
                validatedFallSamples = 0;
                validatedAt = -1;
            }
        }
        accept(move, at);
        return Decision.ok();
    }

    /** Packet-rate credit check; returns true once the rate has stayed above the credit too long. */
    public synchronized boolean timer(long at, boolean protocolSupported, boolean eligible) {
        // Ineligible packets reset the credit to full.
        if (!protocolSupported || !eligible) {
            timerAt = -1;
            timerCredit = 30D;
            timerExcessSince = -1;
            return false;
        }
        // A gap of more than 500 ms also restarts from full credit.
        if (timerAt < 0 || at - timerAt > 500L) {
            timerAt = at;
            timerCredit = 30D;
            timerExcessSince = -1;
        }
        // Refills 0.021 per ms, 21 packets per second; e.g. packets every 40 ms net -0.16 each, so
        // 30 credit runs out after about 188 packets (about 7.5 s) and flags 2.5 s later.
        timerCredit = Math.min(30D, timerCredit + Math.max(0L, at - timerAt) * 0.021D);
        timerAt = at;
        timerCredit -= 1D;
        if (timerCredit < 0D) {
            if (timerExcessSince < 0) timerExcessSince = at;
            if (at - timerExcessSince > 2_500L) {
                // Once flagged, debt is floored at -60 and every further excess packet returns
                // true.
                timerCredit = Math.max(timerCredit, -60D);
                return true;
            }
        } else timerExcessSince = -1;
        return false;
    }

    /**
     * Sums per-tick rise with gravity and 0.98 drag until velocity stops being positive, for at
     * most 200 ticks.
     */
    public static double maxJumpRise(double velocity, double gravity) {
        double y = 0;
        for (int i = 0; i < 200 && velocity > 0; i++) {
            y += velocity;
            velocity = (velocity - gravity) * 0.98D;
        }
        return y;
    }

    record Limits(double horizontal, double up, double down) {
    }

    /**
     * Per-packet hard caps; special, non-standard gravity and an active impulse only ever widen
     * them.
     */
    static Limits limits(Context ctx, long at) {
        double horizontal = ctx.special ? Math.max(3.0D, ctx.horizontalPerTick * 3.0D)
                : Math.max(1.25D, ctx.horizontalPerTick * 3.0D);
        double up = ctx.special ? Math.max(6.0D, Math.max(ctx.jumpVelocity * 3, ctx.horizontalPerTick * 3))
                : Math.max(1.5D, ctx.jumpVelocity * 3);
        double down = ctx.special ? Math.max(6.0D, ctx.horizontalPerTick * 3) : 6.0D;
        if (Math.abs(ctx.gravity - 0.08D) > 1.0E-5D) {
            // Non-standard gravity widens the vertical limits.
            down = Math.max(down, Math.abs(ctx.gravity) * 60D);
            if (ctx.gravity < 0D) up = Math.max(up, Math.abs(ctx.gravity) * 60D);
        }
        if (at < ctx.impulseUntil) {
            horizontal = Math.max(horizontal, ctx.impulse.horizontal() * 6.0D + 2.5D);
            up = Math.max(up, Math.abs(ctx.impulse.y()) * 6.0D + 2.5D);
            // During an impulse the downward limit is at least the upward one.
            down = Math.max(down, up);
        }
        return new Limits(horizontal, up, down);
    }

    /** Grace period in milliseconds for an external impulse to decay. */
    public static long impulseGraceMillis(Vec velocity) {
        // Counts ticks until upward velocity decays and horizontal speed falls below 0.15 at 0.91
        // friction, adds 30, converts at 50 ms per tick and clamps to 2.5–30 s; e.g. horizontal
        // 1.0 needs 21 ticks, giving 51 × 50 = 2550 ms.
        double y = Math.max(0D, velocity.y());
        double horizontal = velocity.horizontal();
        int ticks = 0;
        while (y > 0 && ticks < 600) {
            y = (y - 0.08D) * 0.98D;
            ticks++;
        }
        int xzTicks = 0;
        while (horizontal > 0.15D && xzTicks < 600) {
            horizontal *= 0.91D;
            xzTicks++;
        }
        return Math.min(30_000L, Math.max(2_500L, (Math.max(ticks, xzTicks) + 30L) * 50L));
    }

    private static double rounded(double value) {
        // Rounds to three decimals for the rejection detail text.
        return Math.round(value * 1000D) / 1000D;
    }
}
