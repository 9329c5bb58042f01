/*
 * Starts the server with a lone stop line, then checks the plugin's console lines, that a default
 * config.yml was written with no config-before copy beside it, and that the evidence log records
 * both startup and shutdown.
 */
package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    /**
     * A fresh empty root per test, so config.yml is written from scratch each time.
     */
    @TempDir Path root;

    @Test
    void startsFromPluginYmlAndStops() throws Exception {
        String out = Scenario.play(root, "stop");
        assertTrue(out.contains("[CydavoAC] INFO CydavoAC 2.6.0-rc.1 включён"), out);
        assertTrue(out.contains("[console] §b§l  CydavoAntiCheat"), out);
        Path data = root.resolve("plugins/CydavoAC");
        assertTrue(Files.exists(data.resolve("config.yml")));
        assertFalse(Files.exists(data.resolve("config-before-2.6.0-rc.1.yml")));
        String evidence = Scenario.evidence(root);
        assertTrue(evidence.contains("\"type\":\"startup\"") && evidence.contains("\"type\":\"shutdown\""), evidence);
    }
}
