/*
 * Each test scripts one world-check scenario as console lines for Scenario to play after a relaxed
 * config, Alice joining and 45 warm-up ticks, then judges it two ways: by the server's printed
 * place, break, damage, consume and teleport lines, which show whether an action went through, and
 * by counting violation records per check in the evidence logs.
 */
package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world checks, hits through walls and ore alerts, played on the stand-in server. */
class WorldChecksTest {
    @TempDir Path root;

    /** Plays the lines after a relaxed-safety config (the machine is shared) and 45 ticks of warm-up. */
    private String play(String... lines) throws IOException {
        Scenario.config(root);
        List<String> all = new ArrayList<>(List.of("join Alice", "tick 45"));
        all.addAll(List.of(lines));
        all.add("stop");
        return Scenario.play(root, all.toArray(String[]::new));
    }

    /** Evidence lines of type violation for one check. */
    private long flags(String check) throws IOException { return Scenario.violations(root, null, check).size(); }

    /**
     * Stone at z 2, x 0 for y 64 to 66 and x 1 for y 64 to 65, standing between Alice at z 0.5 and
     * targets at z 3 or 3.5.
     */
    private static final String[] WALL = { "block 0 64 2 STONE", "block 0 65 2 STONE", "block 0 66 2 STONE", "block 1 64 2 STONE", "block 1 65 2 STONE" };

    private static List<String> lines(String[] first, String... rest) {
        List<String> all = new ArrayList<>(List.of(first)); all.addAll(List.of(rest)); return all;
    }

    @Test
    void walkingIntoAStoneWallIsPhaseAndSetBack() throws Exception {
        // The stones fill x 1 at her feet and head height; moving x from 0.5 to 0.75 walks her
        // into them.
        String out = play("block 1 64 0 STONE", "block 1 65 0 STONE", "move Alice 0.5 64 0.5 0 0 true", "move Alice 0.75 64 0.5 0 0 true", "tick 4");
        assertEquals(1, flags("Phase"), out);
        assertTrue(out.contains("teleport Alice 0.500 64.000 0.500"), out);
    }

    @Test
    void placingOrBreakingEightBlocksAwayIsBlockReach() throws Exception {
        // The placed block at 0 64 8 and the dug block at 0 63 8 both lie about eight blocks from
        // her at z 0.5; pitch 90 has her looking down.
        String out = play("move Alice 0.5 64 0.5 0 90 true", "place Alice 0 64 8 STONE", "tick 20",
            "move Alice 0.5 64 0.5 0 90 true", "dig Alice start 0 63 8", "dig Alice finish 0 63 8", "tick 4");
        assertEquals(2, flags("BlockReach"), out);
        // Both actions are refused, not just flagged: the server prints no place or break line.
        assertFalse(out.contains("place Alice") || out.contains("break Alice"), out);
    }

    @Test
    void breakingBehindAWallOrManyBlocksATickIsNuker() throws Exception {
        // Phase one: the stone at 0 64 3 lies behind WALL from Alice at z 0.5, and her dig on it
        // is finished eight ticks after it starts.
        List<String> lines = lines(WALL, "block 0 64 3 STONE", "move Alice 0.5 64 0.5 0 20 true", "dig Alice start 0 64 3",
            "tick 8", "move Alice 0.5 64 0.5 0 20 true", "dig Alice finish 0 64 3", "tick 25", "teleport Alice 10.5 64 0.5", "tick 25");
        int[][] ring = { {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1} };
        for (int tick = 0, n = 0; tick < 34; tick++) {
            lines.add("move Alice 10.5 64 0.5 0 0 true");
            for (int k = 0; k < 4; k++, n++) {
                // Four blocks a tick, cycling the eight columns around x 10, z 0, with y switching
                // between 64 and 65 every eight blocks; n 9 takes ring[1], -1 0, and n / 8 % 2 is
                // 1, giving block 9 65 0.
                String block = (10 + ring[n % 8][0]) + " " + (64 + n / 8 % 2) + " " + ring[n % 8][1];
                lines.add("block " + block + " STONE");
                lines.add("dig Alice start " + block);
                lines.add("dig Alice finish " + block);
            }
            lines.add("tick");
        }
        String out = play(lines.toArray(String[]::new));
        assertEquals(1, flags("NukerOccluded"), out);
        assertFalse(out.contains("break Alice 0 64 3"), out);
        // A single NukerRate flag for the whole burst of 34 ticks at four distinct digs each.
        assertEquals(1, flags("NukerRate"), out);
        long breaks = out.lines().filter(line -> line.startsWith("break Alice 1")).count();
        // All 136 ring digs have x 9, 10 or 11, so each break line starts with "break Alice 1";
        // more than 40 must break, yet fewer than all, so only part of the burst is refused.
        assertTrue(breaks > 40 && breaks < 136, out);
    }

    @Test
    void breakingStoneFasterThanItsBreakTimeIsFastBreak() throws Exception {
        String out = play("move Alice 0.5 64 0.5 0 90 true", "dig Alice start 0 63 0", "tick 4",
            "move Alice 0.5 64 0.5 0 90 true", "dig Alice finish 0 63 0", "tick 4");
        assertTrue(out.contains("break Alice 0 63 0"), out);
        assertEquals(1, flags("FastBreak"), out);
    }

    @Test
    void placingFarFasterThanAHandIsPlacementRate() throws Exception {
        List<String> lines = new ArrayList<>();
        for (int n = 0; n < 138; n++) {
            // A 7 by 7 grid centred on x 0, z 0: x = column / 7 - 3 and z = column % 7 - 3, so
            // column 0 is -3 -3 and column 23 is 0 -1.
            int column = n % 48, x = column / 7 - 3, z = column % 7 - 3;
            // Column 24 would be 0 0; from there each column shifts up by one, so 24 gives 0 1 and
            // 47 gives 3 3, covering 48 of the 49 cells.
            if (column >= 24) { x = (column + 1) / 7 - 3; z = (column + 1) % 7 - 3; } // skips the player's own column
            lines.add("place Alice " + x + " " + (64 + n / 48) + " " + z + " STONE");
            // Three placements per tick, 46 ticks in all for 138 placements.
            if (n % 3 == 2) lines.add("tick");
        }
        lines.add("tick 4");
        String out = play(lines.toArray(String[]::new));
        assertEquals(1, flags("PlacementRate"), out);
    }

    @Test
    void eatingAtOnceAfterRaisingFoodIsFastUse() throws Exception {
        // The first consume follows use by ten ticks; the second comes straight after use, with no
        // tick between.
        String out = play("hold Alice BREAD", "use Alice", "tick 10", "consume Alice", "tick 20", "use Alice", "consume Alice", "tick 4");
        assertTrue(out.contains("consume Alice BREAD"), out);
        assertEquals(1, flags("FastUse"), out);
    }

    @Test
    void standingStillAfterKnockbackIsVelocityResponse() throws Exception {
        // After the knockback she sends no further moves for 30 ticks, so she never moves in
        // response.
        String out = play("move Alice 0.5 64 0.5 0 0 true", "velocity Alice 0.6 0.3 0", "tick 30");
        assertEquals(1, flags("VelocityResponse"), out);
    }

    @Test
    void hittingAPlayerThroughASolidWallIsCancelled() throws Exception {
        // Bob stands at z 3.5 behind WALL; Alice attacks him twice from z 0.5, ten ticks apart.
        String out = play(lines(WALL, "join Bob", "teleport Bob 0.5 64 3.5", "move Alice 0.5 64 0.5 0 0 true", "swing Alice",
            "attack Alice Bob", "tick 10", "move Alice 0.5 64 0.5 0 0 true", "swing Alice", "attack Alice Bob", "tick 4").toArray(String[]::new));
        // Only one of the two hits reaches Bob.
        assertEquals(1, out.lines().filter(line -> line.startsWith("damage Bob")).count(), out);
        assertEquals(1, flags("OccludedAttack"), out);
    }

    @Test
    void miningManyDiamondVeinsAlertsStaffButOwnPlacedOreNeverCounts() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Mod op", "teleport Mod 0 64 -20", "hold Alice DIAMOND_PICKAXE"));
        int[][] vein = { {1, 65, 0}, {-1, 65, 0}, {0, 65, 1}, {0, 65, -1}, {1, 64, 0} };
        for (int n = 0; n < 19; n++) {
            // Group k = n / 5 runs 0 to 3, the last with only four blocks since 19 = 3 * 5 + 4; n
            // 7 is k 1 with vein[2], giving block 10 65 1.
            int k = n / 5, x = 10 * k + vein[n % 5][0], y = vein[n % 5][1], z = vein[n % 5][2];
            String block = x + " " + y + " " + z;
            if (n % 5 == 0) lines.add("teleport Alice " + 10 * k + ".5 64 0.5");
            // Block 12, the third of group 2, is placed by Alice herself; every other ore is set
            // directly by the server.
            lines.add(n == 12 ? "place Alice " + block + " DIAMOND_ORE" : "block " + block + " DIAMOND_ORE");
            lines.addAll(List.of("dig Alice start " + block, "tick 7", "dig Alice finish " + block));
            if (n == 17) lines.add("cmd console iac status"); // marks the 18th block: 17 own finds + 1 self-placed
        }
        lines.add("tick 2");
        String out = play(lines.toArray(String[]::new));
        assertEquals(19, out.lines().filter(line -> line.startsWith("break Alice")).count(), out);
        String alert = "§eAlice §7добыл §f18 §7блоков алмазной руды в §f4 §7группах";
        assertTrue(out.contains("[Mod] §8[§bCydavoAC§8] §r" + alert), out);
        assertTrue(out.contains("[CydavoAC] INFO Alice добыл 18 блоков алмазной руды в 4 группах"), out);
        // The alert comes after the status output printed at the 18th block, so it did not fire
        // then, when counting the self-placed ore would already have made 18; it comes only with
        // the 19th.
        assertTrue(out.indexOf(alert) > out.indexOf("[console] §8[§bCydavoAC§8] §r§7Режим"), out);
    }

    @Test
    void worldBypassIsNotChecked() throws Exception {
        // With invizac.world-bypass, Alice repeats the hit through WALL, the far placement, the
        // eat straight after use and the walk into stone at x 1.
        String out = play(lines(WALL, "perm Alice invizac.world-bypass true", "join Bob", "teleport Bob 0.5 64 3.5", "tick 10",
            "move Alice 0.5 64 0.5 0 0 true", "swing Alice", "attack Alice Bob", "tick 10", "move Alice 0.5 64 0.5 0 0 true",
            "swing Alice", "attack Alice Bob", "place Alice 0 64 8 STONE", "tick 10", "hold Alice BREAD", "use Alice", "consume Alice",
            "block 1 64 0 STONE", "block 1 65 0 STONE", "move Alice 0.75 64 0.5 0 0 true", "tick 4").toArray(String[]::new));
        assertFalse(out.contains("teleport Alice"), out); // not set back out of the wall
        assertTrue(out.contains("place Alice 0 64 8 STONE"), out);
        assertEquals(2, out.lines().filter(line -> line.startsWith("damage Bob")).count(), out);
        assertEquals(0, flags("Phase") + flags("BlockReach") + flags("FastUse") + flags("OccludedAttack"), out);
    }
}
