/*
 * Check categories, each with a numeric weight from 0.5 to 2.0 that weight() returns.
 */
package dev.cydavo.ac;

public enum CheckFamily {
    MOVEMENT(1.25), TIMER(1.5), COMBAT(2.0), VELOCITY(1.25), WORLD(1.0),
    PROTOCOL(0.75), HEURISTIC(0.5), UNKNOWN(0.5);

    private final double weight;

    CheckFamily(double weight) {
        this.weight = weight;
    }

    public double weight() {
        return weight;
    }
}
