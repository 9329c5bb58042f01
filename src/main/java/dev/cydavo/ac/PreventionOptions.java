/*
 * Builds the prevention options from the prevention section of the YAML configuration, with both
 * booleans defaulting to true and each number read through Settings.integer with a default
 * followed by two limits, such as 6 with 5 and 7 for repetitions.
 */
package dev.cydavo.ac;

import org.bukkit.configuration.file.YamlConfiguration;

public record PreventionOptions(boolean enabled, int repetitions, long intervalMs,
                                long resetMs, long minSpanMs, boolean decoys) {
    static PreventionOptions load(YamlConfiguration configuration) {
        return new PreventionOptions(
                configuration.getBoolean("prevention.enabled", true),
                Settings.integer(configuration, "prevention.repetitions", 6, 5, 7),
                Settings.integer(configuration, "prevention.minimum-interval-ms", 900, 750, 3_000),
                Settings.integer(configuration, "prevention.reset-after-ms", 12_000, 5_000, 30_000),
                Settings.integer(configuration, "prevention.minimum-span-ms", 4_000, 3_000, 12_000),
                configuration.getBoolean("prevention.decoys", true));
    }
}
