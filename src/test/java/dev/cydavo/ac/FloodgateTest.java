package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GuardManager's Bedrock exemption through the stand-in floodgate plugin (-Dstandin.floodgate=true). */
class FloodgateTest {
    @TempDir Path root;

    @Test
    void bedrockPlayerIsNeverFlaggedWhileJavaPlayerIs() throws Exception {
        Scenario.config(root);
        System.setProperty("standin.floodgate", "true");
        String out;
        try {
            out = Scenario.play(root, "join Java", "join Rock bedrock", "join V", "teleport V 0.5 64 5", "tick 50",
                "move Java 0.5 64 5.8 0 0 true", "move Rock 0.5 64 5.8 0 0 true",
                "move Java 0.5 64 0.5 0 0 true", "attack Java V", "move Rock 0.5 64 0.5 0 0 true", "attack Rock V", "tick 5", "stop");
        } finally {
            System.clearProperty("standin.floodgate");
        }
        String evidence = Scenario.evidence(root);
        assertTrue(evidence.contains("\"player\":\"Java\"") && evidence.contains("\"check\":\"Teleport\"")
            && evidence.contains("\"check\":\"Reach\""), evidence);
        assertFalse(evidence.contains("\"player\":\"Rock\""), evidence);
        assertTrue(out.contains("teleport Java") && !out.contains("teleport Rock") && out.contains("damage V 1.0 ENTITY_ATTACK"), out);
    }
}
