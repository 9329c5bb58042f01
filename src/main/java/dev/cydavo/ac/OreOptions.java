/*
 * Holds the ore-alert thresholds read from YAML: whether alerts run, the window length, block
 * counts per ore type, the minimum group count and the cooldown, all read by OreWindow.add.
 */
package dev.cydavo.ac;

import org.bukkit.configuration.file.YamlConfiguration;

/** Ore-analysis thresholds. */
public record OreOptions(boolean enabled, int windowSeconds, int diamonds,
                          int debris, int veins, int cooldownSeconds) {
    /**
     * enabled defaults to true; each integer key has a default followed by a lower and upper
     * bound, for example a 180-second window within 30 to 1800.
     */
    static OreOptions load(YamlConfiguration yaml) {
        return new OreOptions(
                yaml.getBoolean("ore-alerts.enabled", true),
                Settings.integer(yaml, "ore-alerts.window-seconds", 180, 30, 1800),
                Settings.integer(yaml, "ore-alerts.diamond-blocks", 18, 6, 512),
                Settings.integer(yaml, "ore-alerts.ancient-debris-blocks", 10, 4, 512),
                Settings.integer(yaml, "ore-alerts.min-distinct-veins", 4, 2, 50),
                Settings.integer(yaml, "ore-alerts.cooldown-seconds", 120, 30, 1800));
    }
}
