package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hardening.prepare: a config.yml from before schema 2 is backed up and migrated at start. */
class ConfigMigrationTest {
    @TempDir Path root;

    @Test
    void oldConfigIsBackedUpMigratedAndRunsOn() throws Exception {
        Path file = Scenario.config(root), data = file.getParent();
        String current = Files.readString(file);
        // Before 2: no api section, hardening without schema (one key set by the owner), the old graces.
        String old = current.substring(0, current.indexOf("# Защитный слой")) + "hardening:\n  reach-tolerance: 0.1\n\n"
            + current.substring(current.indexOf("alerts:\n"));
        old = old.replace("join-grace-ms: 0", "join-grace-ms: 12000").replace("teleport-grace-ms: 1000", "teleport-grace-ms: 5000");
        Files.writeString(file, old);
        String out = Scenario.play(root, "join Java", "tick 50", "move Java 0.5 64 5.8 0 0 true", "tick 2", "cmd console iac status", "stop");
        assertEquals(old, Files.readString(data.resolve("config-before-2.6.0-rc.1.yml")));
        YamlConfiguration config = new YamlConfiguration();
        config.load(data.resolve("config.yml").toFile());
        assertEquals(2, config.getInt("hardening.schema", 0));
        assertEquals(0, config.getInt("safety.join-grace-ms", -1));
        assertEquals(5000, config.getInt("safety.teleport-grace-ms", -1));
        assertEquals(0.1, config.getDouble("hardening.reach-tolerance", 0));
        assertEquals(0.035, config.getDouble("hardening.hitbox-padding", 0));
        assertTrue(config.getBoolean("hardening.aura-probe-kick", false));
        assertFalse(config.getBoolean("api.enabled", true));
        assertEquals("https://policy.example/v1/policy.json", config.getString("api.endpoint", null));
        assertEquals("INVIZAC_API_TOKEN", config.getString("api.token-env", null));
        assertEquals(300, config.getInt("api.refresh-seconds", 0));
        assertTrue(out.contains("[CydavoAC] INFO CydavoAC 2.6.0-rc.1 включён") && out.contains("[console] §8[§bCydavoAC§8] §r§7Режим: §fbalanced"), out);
        // Join grace 0 after migration: a move right after the warm-up is already checked.
        String evidence = Scenario.evidence(root);
        assertTrue(evidence.contains("\"check\":\"Teleport\""), evidence);
    }
}
