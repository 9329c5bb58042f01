/*
 * Computes one packet's travel cap: divides sprinting out of movement speed, applies a ground, air
 * or ceiling fraction, floors the result at 0.05, and scales it up when walk speed exceeds 0.2.
 */
package dev.cydavo.ac;

/** Per-packet travel allowance. */
final class MovementAllowance {
    private MovementAllowance() {
    }

    /** Distance cap for one sampled movement packet. */
    static double cap(double movementSpeed, boolean sprinting, boolean onGround, double walkSpeed, boolean ceiling) {
        double baseSpeed = movementSpeed / (sprinting ? 1.3 : 1.0);
        double fraction = onGround ? sprinting ? 0.31 : 0.25 : sprinting ? 0.37 : 0.3;
        if (ceiling) fraction = Math.max(fraction, 0.62);
        return Math.max(0.05, fraction * baseSpeed / 0.1) * Math.max(1.0, Math.abs(walkSpeed) / 0.2);
    }
}
