/*
 * Holds the hardening switches and four numeric limits read from YAML; a limit outside its range
 * makes the whole read fail with an exception naming the key and the accepted range.
 */
package dev.cydavo.ac;

import org.bukkit.configuration.file.YamlConfiguration;

record HardeningOptions(boolean enabled, boolean combat, boolean ground, boolean restore,
                        boolean protocol, double reachTolerance, double hitboxPadding,
                        double attackBurst, double attackRate) {
    static HardeningOptions defaults() {
        // These values equal the fallbacks used by read and lie inside each accepted range.
        return new HardeningOptions(true, true, true, true, true, 0.03, 0.035, 40, 40);
    }

    static HardeningOptions read(YamlConfiguration config) {
        return new HardeningOptions(config.getBoolean("hardening.enabled", true),
                config.getBoolean("hardening.combat", true), config.getBoolean("hardening.ground", true),
                config.getBoolean("hardening.restore-fall-damage", true), config.getBoolean("hardening.protocol", true),
                number(config, "hardening.reach-tolerance", 0.03, 0.001, 0.15),
                number(config, "hardening.hitbox-padding", 0.035, 0.001, 0.15),
                number(config, "hardening.attack-burst", 40, 20, 200),
                number(config, "hardening.attack-rate", 40, 20, 200));
    }

    /**
     * For example, an attack-burst of 10 throws with the message Invalid hardening.attack-burst
     * (expected 20.0..200.0).
     */
    private static double number(YamlConfiguration config, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        // The isFinite check rejects NaN and infinities, which the range comparisons alone would
        // not catch for NaN.
        if (!Double.isFinite(value) || value < minimum || value > maximum)
            throw new IllegalArgumentException("Invalid " + path + " (expected " + minimum + ".." + maximum + ")");
        return value;
    }
}
