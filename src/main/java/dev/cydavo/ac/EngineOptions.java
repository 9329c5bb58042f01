/*
 * Holds one switch for engine mitigation and one per check, each read from its own config key with
 * a default of true, so a missing key leaves that check enabled.
 */
package dev.cydavo.ac;

import org.bukkit.configuration.file.YamlConfiguration;

public record EngineOptions(boolean mitigate, boolean movement, boolean timer, boolean fly,
        boolean reach, boolean hitboxes, boolean noFall, boolean world, boolean phase,
        boolean velocity, boolean occlusion, boolean attackPatterns,
        boolean jesus, boolean airJump, boolean attackDirection, boolean nuker, boolean vehicle,
        boolean combatAnalysis, boolean criticals, boolean noSlow, boolean airPhysics,
        boolean clickStatistics, boolean placementAnalysis) {
    static EngineOptions load(YamlConfiguration config) {
        // Arguments are matched to record components purely by position, and since every component
        // is boolean, a swapped pair would still compile and silently toggle the wrong check.
        return new EngineOptions(config.getBoolean("engine.mitigate", true),
                config.getBoolean("checks.movement", true), config.getBoolean("checks.timer", true),
                config.getBoolean("checks.fly", true), config.getBoolean("checks.reach", true),
                config.getBoolean("checks.hitboxes", true), config.getBoolean("checks.no-fall", true),
                config.getBoolean("checks.world", true), config.getBoolean("checks.phase", true),
                config.getBoolean("checks.velocity", true), config.getBoolean("checks.occlusion", true),
                config.getBoolean("checks.attack-patterns", true),
                config.getBoolean("checks.jesus", true),
                config.getBoolean("checks.air-jump", true),
                config.getBoolean("checks.attack-direction", true),
                config.getBoolean("checks.nuker", true), config.getBoolean("checks.vehicle", true),
                config.getBoolean("checks.combat-analysis", true),
                config.getBoolean("checks.criticals", true), config.getBoolean("checks.no-slow", true),
                config.getBoolean("checks.air-physics", true),
                config.getBoolean("checks.click-statistics", true),
                config.getBoolean("checks.placement-analysis", true));
    }
}
