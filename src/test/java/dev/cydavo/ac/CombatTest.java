package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.cydavo.ac.libs.pe.impl.packetevents.util.SpigotReflectionUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combat jobs through the stand-in server: one shared run for the per-hit checks, own runs for the rest. */
class CombatTest {
    @TempDir static Path shared;
    static String out;

    /** Each attacker stands in its own spot on x, facing +z (yaw 0). */
    @BeforeAll
    static void playHits() throws IOException {
        List<String> lines = new ArrayList<>(List.of("join A", "join B", "join R", "join F", "join H", "join G", "join S",
            "join N", "join V", "join K", "join T", "teleport B 0.5 64 3.0", "teleport R 20.5 64 0.5", "teleport F 20.5 64 5.5",
            "teleport H 40.5 64 0.5", "teleport G 40.5 64 -1.5", "teleport S 60.5 64 0.5", "teleport N 80.5 64 0.5",
            "teleport V 80.5 64 3.0", "teleport K 100.5 64 0.5", "teleport T 100.5 64 3.0", "tick 60",
            "move A 0.5 64 0.5 0 0 true", "move R 20.5 64 0.5 0 0 true", "move H 40.5 64 0.5 0 0 true",
            "move S 60.5 64 0.5 0 0 true", "move N 80.5 64 0.5 0 0 true", "move K 100.5 64 0.5 0 0 true", "tick",
            "swing A", "attack A B", "tick 2", "swing R", "attack R F", "tick 2", "swing H", "attack H G", "tick 2", "swing S", "attack S S"));
        for (int i = 0; i < 10; i++) {
            lines.addAll(List.of("tick 9", "attack N V"));
            if (i < 5) lines.addAll(List.of("swing K", "move K 100.5 64.1 0.5 0 0 false", "tick",
                "move K 100.5 64 0.5 0 0 true", "attack K T"));
            else lines.add("tick");
        }
        lines.addAll(List.of("tick 2", "stop"));
        out = play(shared, null, lines.toArray(String[]::new));
    }

    @Test
    void swungHitFromTwoAndAHalfBlocksFacingTheTargetDamagesWithoutFlag() throws IOException {
        assertTrue(out.contains("damage B 1.0 ENTITY_ATTACK health 19.0"), out);
        assertEquals(List.of(), Scenario.violations(shared, "A", null));
    }

    @Test
    void hitFromFiveBlocksIsCancelledWithReach() throws IOException {
        assertFalse(Scenario.violations(shared, "R", "Reach").isEmpty(), out);
        assertFalse(out.contains("damage F"), out);
    }

    @Test
    void hitOnAPlayerBehindIsCancelledWithHitBoxOrAttackDirection() throws IOException {
        assertTrue(Scenario.violations(shared, "H", null).stream().anyMatch(v -> v.contains("\"check\":\"HitBox\"")
            || v.contains("\"check\":\"AttackDirection\"")), Scenario.evidence(shared));
        assertFalse(out.contains("damage G"), out);
    }

    @Test
    void hittingYourselfIsInvalidAttack() throws IOException {
        assertTrue(Scenario.violations(shared, "S", null).stream().anyMatch(v -> v.contains("\"check\":\"InvalidAttack")), out);
    }

    @Test
    void hitsWithoutSwingFlagAttackNoSwing() throws IOException {
        assertFalse(Scenario.violations(shared, "N", "AttackNoSwing").isEmpty(), out);
    }

    @Test
    void tinyHopsEachFollowedByAHitGiveCriticalSpoofThatNeverCountsTowardsAKick() throws IOException {
        List<String> critical = Scenario.violations(shared, "K", "CriticalSpoof");
        assertFalse(critical.isEmpty(), out);
        assertTrue(critical.stream().allMatch(v -> v.contains("\"family\":\"COMBAT\"") && v.contains("\"punitive\":false")), critical.toString());
    }

    @Test
    void twoRearHitsOnTheProbeKickWithKillAura(@TempDir Path root) throws IOException {
        int probe = SpigotReflectionUtil.generateEntityId(null) + 3; // A, B, then the probe
        String run = play(root, null, "join A", "join B", "teleport B 0.5 64 3.0", "tick 60", "move A 0.5 64 0.5 0 0 true",
            "tick", "swing A", "attack A B", "tick 8", "swing A", "attack A " + probe, "tick 3", "swing A", "attack A " + probe,
            "tick 4", "stop");
        assertTrue(run.contains("packet -> A SPAWN_ENTITY id=" + probe + " type=PLAYER"), run);
        assertTrue(run.contains("packet -> A ENTITY_METADATA id=" + probe + " data=0:BYTE=32"), run);
        assertTrue(run.contains("kick A: §cCydavoAC\n§fKillAura: два подтверждённых удара по проверочной приманке."), run);
        assertTrue(Scenario.evidence(root).contains("\"type\":\"aura-probe-kick\""));
    }

    /** With the hardening layer off the engine's own Reach cancels; repeated, it arms the decoys. */
    @Test
    void repeatedCancelledHitsSpawnDecoysForThatPlayerOnlyAndHitsOnThemFlagAuraDecoy(@TempDir Path root) throws IOException {
        int first = SpigotReflectionUtil.generateEntityId(null) + 4; // A, B, C, then three zombies
        String run = play(root, "  combat: true", "join A", "join B", "join C", "teleport B 0.5 64 5.5", "teleport C 5.5 64 0.5",
            "tick 60", "move A 0.5 64 0.5 0 0 true", "swing A", "attack A B", "tick 4", "swing A", "attack A B", "tick 8",
            "swing A", "attack A " + first, "tick 3", "swing A", "attack A " + (first + 1), "tick 3", "swing A",
            "attack A " + (first + 2), "tick 2", "stop");
        for (int id = first; id < first + 3; id++) assertTrue(run.contains("packet -> A SPAWN_ENTITY id=" + id + " type=ZOMBIE"), run);
        assertFalse(run.contains("packet -> C") || run.contains("damage B"), run);
        assertFalse(Scenario.violations(root, "A", "AuraDecoy").isEmpty(), run);
    }

    @Test
    void fourPlayersHitInOneWindowFourTimesRaiseTheMultiTargetAlert(@TempDir Path root) throws IOException {
        List<String> lines = new ArrayList<>(List.of("join Mod op", "join A", "join B", "join C", "join D", "join E",
            "teleport B 0.5 64 2.0", "teleport C 0.5 64 2.5", "teleport D 0.5 64 3.0", "teleport E 0.5 64 3.5", "tick 60",
            "move A 0.5 64 0.5 0 0 true"));
        for (int i = 0; i < 4; i++) {
            lines.add("tick 20");
            for (String victim : List.of("B", "C", "D", "E")) lines.addAll(List.of("swing A", "attack A " + victim));
        }
        lines.addAll(List.of("tick", "stop"));
        String run = play(root, null, lines.toArray(String[]::new));
        assertTrue(run.contains("[Mod] §8[§bCydavoAC§8] §r§eA §7— повторяющиеся атаки по многим игрокам."), run);
        assertTrue(Scenario.violations(root, "A", "CydavoMultiTarget").stream().anyMatch(v -> v.contains("\"family\":\"HEURISTIC\"")),
            Scenario.evidence(root));
    }

    /** B and D strafe; A's look follows B's centre exactly, C's stays 0.6° beside D's. As vanilla, a player takes one
     *  fist hit in ten ticks, so B lives through the 33 hits. */
    @Test
    void aLookLockedOnAStrafingTargetsCentreIsAimLockAndOneJustBesideIsNot(@TempDir Path root) throws IOException {
        List<String> lines = new ArrayList<>(List.of("join A", "join B", "join C", "join D", "teleport B 0.5 64 3.0",
            "teleport C 20.5 64 0.5", "teleport D 20.5 64 3.0", "tick 60"));
        double x = 0.5, step = 0.15;
        for (int t = 0; t < 130; t++) {
            if (x + step > 1.5 || x + step < -0.5) step = -step;
            x += step;
            lines.addAll(List.of(String.format(Locale.ROOT, "move B %.2f 64 3.0 0 0 true", x),
                String.format(Locale.ROOT, "move D %.2f 64 3.0 0 0 true", x + 20), "tick", look("A", 0.5, x, 0), look("C", 20.5, x + 20, 0.6)));
            if (t % 4 == 1) lines.addAll(List.of("swing A", "attack A B", "swing C", "attack C D")); // right after the engine's entity sample (every other tick)
        }
        String run = play(root, null, lines.toArray(String[]::new));
        assertFalse(Scenario.violations(root, "A", "AimLock").isEmpty(), run);
        assertTrue(Scenario.violations(root, "C", "AimLock").isEmpty(), run);
        assertTrue(run.contains("damage B ") && !run.contains("health 0.0"), run);
    }

    /** A move of a player at (x, 64, 0.5) looking `off` degrees of yaw beside the centre of a player at (target, 64, 3.0). */
    static String look(String name, double x, double target, double off) {
        double dx = target - x, dy = 64.9 - 65.62, dz = 2.5;
        return String.format(Locale.ROOT, "move %s %.1f 64 0.5 %.4f %.4f true", name, x, Math.toDegrees(Math.atan2(-dx, dz)) + off,
            Math.toDegrees(Math.atan2(-dy, Math.hypot(dx, dz))));
    }

    /** Client time in steps of `wait 10`: both send a movement every 50 ms; A clicks B every 70 ms, C clicks D every 2 ticks. */
    @Test
    void anAutoclickerBetweenTicksIsClickPatternAndHitsOnWholeTicksAreNot(@TempDir Path root) throws IOException {
        List<String> lines = new ArrayList<>(List.of("join A", "join B", "join C", "join D", "teleport B 0.5 64 3.0",
            "teleport C 20.5 64 0.5", "teleport D 20.5 64 3.0", "tick 60", "wait 25")); // no click falls on a tick of this one thread
        for (int t = 0; t <= 10_000; t += 10) {
            if (t % 50 == 0) lines.addAll(List.of("move A 0.5 64 0.5 0 0 true", "move C 20.5 64 0.5 0 0 true"));
            if (t % 70 == 0) lines.addAll(List.of("swing A", "attack A B"));
            if (t % 100 == 0) lines.addAll(List.of("swing C", "attack C D"));
            lines.add("wait 10");
        }
        String run = play(root, null, lines.toArray(String[]::new));
        assertFalse(Scenario.violations(root, "A", "ClickPattern").isEmpty(), run);
        assertTrue(Scenario.violations(root, "C", "ClickPattern").isEmpty(), run);
    }

    /** Plays on the relaxed config (Scenario.config); `disable` names the one hardening line set false. */
    static String play(Path root, String disable, String... lines) throws IOException {
        if (disable == null) Scenario.config(root); else Scenario.config(root, disable + "|" + disable.replace("true", "false"));
        return Scenario.play(root, lines);
    }
}
