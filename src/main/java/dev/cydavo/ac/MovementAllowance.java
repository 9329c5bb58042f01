package dev.cydavo.ac;

/** Per-packet travel allowance. */
final class MovementAllowance {
    private MovementAllowance() {
    }

    /** Distance cap for one sampled movement packet. */
    static double cap(double ticks, boolean sprinting, boolean sneaking, double moveSpeed, boolean usingItem) {
        double actualSprint = ticks / (sprinting ? 1.3 : 1.0);
        double fraction = sneaking ? sprinting ? 0.31 : 0.25 : sprinting ? 0.37 : 0.3;
        if (usingItem) fraction = Math.max(fraction, 0.62);
        return Math.max(0.05, fraction * actualSprint / 0.1) * Math.max(1.0, Math.abs(moveSpeed) / 0.2);
    }
}
