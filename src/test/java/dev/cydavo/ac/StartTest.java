package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path root;

    @Test
    void startsFromPluginYmlAndAnswersStatus() throws Exception {
        String out = Scenario.play(root, "join Mod op", "cmd Mod iac help", "cmd console iac status", "stop");
        assertTrue(out.contains("[CydavoAC] INFO CydavoAC 2.6.0-rc.1 включён"), out);
        assertTrue(out.contains("[console] §b§l  CydavoAntiCheat"), out);
        assertTrue(out.contains("[Mod] §8[§bCydavoAC§8] §r§bCydavoAC §f2.6.0-rc.1"), out);
        assertTrue(out.contains("[console] §8[§bCydavoAC§8] §r§7Режим: §fbalanced §7| движок: §fCydavoAC 2.6.0-rc.1 / PacketEvents 2.14.0"), out);
        Path data = root.resolve("plugins/CydavoAC");
        assertTrue(Files.exists(data.resolve("config.yml")));
        assertFalse(Files.exists(data.resolve("config-before-2.6.0-rc.1.yml")));
        String evidence = Files.readString(data.resolve("logs/evidence-" + LocalDate.now(ZoneOffset.UTC) + ".jsonl"));
        assertTrue(evidence.contains("\"type\":\"startup\"") && evidence.contains("\"type\":\"shutdown\""), evidence);
    }
}
