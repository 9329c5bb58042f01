/*
 * Collects evidence within one probe window: start() opens the window for an epoch, and hit()
 * counts attacks on a target behind the player's horizontal facing that the look ray misses. hit()
 * returns true once, on the second counted hit. Both methods synchronize on the instance.
 */
package dev.cydavo.ac;

final class ProbeEvidence {
	private long started;
	private long epoch;
	private long lastHit = Long.MIN_VALUE;
	private int hits;
	private boolean issued;

	synchronized void start(long now, long epoch) {
		started = now;
		this.epoch = epoch;
		lastHit = Long.MIN_VALUE;
		hits = 0;
		issued = false;
	}

	synchronized boolean hit(long now, long epoch, int ping, Vec position, Vec target, float yaw, float pitch, boolean trusted, boolean recentTurn) {
		// Hits before 200 ms plus twice the ping are rejected, as are hits after 10 s. With ping
		// 80 the window opens 360 ms after start. Hits farther than 3.3 blocks are also rejected.
		if (!trusted || recentTurn || epoch != this.epoch || now - started < 200 + Math.max(0, ping) * 2L || now - started > 10_000 || position == null || target == null || !position.finite() || !target.finite() || position.distance(target) > 3.3 || issued) return false;
		Vec look = Vec.look(yaw, 0.0f);
		Vec direction = target.subtract(position);
		double horizontal = Math.hypot(direction.x(), direction.z());
		// Only targets clearly behind the player's horizontal facing count.
		if (horizontal < 1.1 || look.x() * direction.x() + look.z() * direction.z() > -0.65 * horizontal) return false;
		// A ray from eye height (1.62) is cast against a 0.6 by 1.8 box, padded by 0.04. A finite
		// result means the gaze struck the target, so the hit does not count.
		double hit = new Box(target.x() - 0.3, target.y(), target.z() - 0.3, target.x() + 0.3, target.y() + 1.8, target.z() + 0.3).expand(0.04).ray(position.add(new Vec(0.0, 1.62, 0.0)), Vec.look(yaw, pitch), 3.3);
		if (Double.isFinite(hit)) return false;
		// A second hit within 50 ms of the last counted one is ignored.
		if (lastHit != Long.MIN_VALUE && now - lastHit < 50) return false;
		lastHit = now;
		if (++hits < 2) return false;
		// Once true has been returned, later calls return false until start() runs again.
		issued = true;
		return true;
	}

	synchronized int hits() {
		return hits;
	}
}
