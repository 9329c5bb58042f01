/*
 * Holds the movement, probe and remote policy settings, reading them from YAML and rejecting the
 * whole configuration with an exception when a limit falls outside its range instead of clamping
 * it.
 */
package dev.cydavo.ac;

import org.bukkit.configuration.file.YamlConfiguration;

record EnforcementOptions(boolean movement, boolean probes, boolean probeKicks,
        double movementTolerance, long correctionIntervalMs,
        boolean apiEnabled, String endpoint, String tokenEnv, long refreshSeconds) {
    static EnforcementOptions defaults() {
        // These values match the fallbacks read uses for missing keys.
        return new EnforcementOptions(true, true, true, 0.06, 150,
                false, "https://policy.example/v1/policy.json", "INVIZAC_API_TOKEN", 300);
    }

    static EnforcementOptions read(YamlConfiguration config) {
        double movementTolerance = config.getDouble("hardening.movement-tolerance", 0.06);
        int correctionInterval = config.getInt("hardening.correction-interval-ms", 150);
        int refreshSeconds = config.getInt("api.refresh-seconds", 300);
        // Accepted ranges are a finite tolerance of 0.035 to 0.15, a correction interval of 100 to
        // 1000 ms and a refresh of 60 to 3600 seconds; a NaN tolerance fails the isFinite test.
        if (!Double.isFinite(movementTolerance) || movementTolerance < 0.035 || movementTolerance > 0.15 ||
                correctionInterval < 100 || correctionInterval > 1_000 || refreshSeconds < 60 || refreshSeconds > 3_600) {
            throw new IllegalArgumentException("Invalid enforcement limits");
        }
        String endpoint = config.getString("api.endpoint", defaults().endpoint());
        String tokenEnvironment = config.getString("api.token-env", defaults().tokenEnv());
        // The endpoint is checked by PolicyClient.validateEndpoint even when api.enabled is false.
        PolicyClient.validateEndpoint(endpoint);
        // The name must be an uppercase letter followed by at most 63 uppercase letters, digits or
        // underscores, so 1 to 64 characters in all.
        if (!tokenEnvironment.matches("[A-Z][A-Z0-9_]{0,63}"))
            throw new IllegalArgumentException("Invalid API token environment name");
        return new EnforcementOptions(config.getBoolean("hardening.strict-movement", true),
                config.getBoolean("hardening.aura-probe", true), config.getBoolean("hardening.aura-probe-kick", true),
                movementTolerance, correctionInterval,
                config.getBoolean("api.enabled", false), endpoint, tokenEnvironment, refreshSeconds);
    }
}
