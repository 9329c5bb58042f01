/*
 * Calls the world-check rules directly, without the server: the mining-rate and placement budgets
 * fed timed block keys, the ore window's vein and kind counting, the dig tracker's start matching,
 * the occlusion history and wall geometry, and the item-use slowdown. Times are plain millisecond
 * values passed in, so each test steps time itself and asserts when a rule starts or stops
 * answering true.
 */
package dev.cydavo.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The edges of the rules under the world checks that WorldChecksTest's scenarios do not reach, called directly. */
class WorldRulesTest {
    /**
     * Walks a 7 by 7 by 3 space: x = n % 7, z = n / 7 % 7, y = 64 + n / 49 % 3, so the first 147
     * keys are distinct; n 50 gives 1 65 0.
     */
    private static DigTracker.Key key(int n) { return new DigTracker.Key(n % 7, 64 + n / 49 % 3, n / 7 % 7); }

    @Test
    void miningRateWantsSustainedDistinctStartsOverTheTickBudget() {
        MiningRate calm = new MiningRate(), nuker = new MiningRate(), repeat = new MiningRate();
        long firstFlag = -1;
        for (int n = 0; n < 120; n++) {
            // n / 3 * 50 puts three keys on each 50 ms step, from 1,000 up to 2,950 for n 119.
            long now = 1_000 + n / 3 * 50L; // three distinct blocks every tick
            if (nuker.attempt(key(n), now) && firstFlag < 0) firstFlag = now - 1_000;
            assertFalse(calm.attempt(key(n), 1_000 + n * 50L)); // one a tick is within a hand's budget
            assertFalse(repeat.attempt(key(0), 1_000 + n * 10L)); // the same block within 100 ms counts once
        }
        // firstFlag stays -1 if nuker never flags, so this also demands a flag, which must come
        // between 1,500 and 1,950 ms into the run.
        assertTrue(firstFlag >= 1_500, "span below 1.5 s must not flag: " + firstFlag);
    }

    @Test
    void placementBudgetFlagsSustainedFastPlacingOnceInFourSeconds() {
        PlacementBudget fast = new PlacementBudget(), calm = new PlacementBudget();
        int notices = 0; long first = -1;
        for (int n = 0; n < 180; n++) {
            // Three places per 50 ms step, 60 a second, for steps from 0 to 2,950 ms.
            long now = n / 3 * 50L;
            if (fast.place(key(n), now)) { notices++; if (first < 0) first = now; }
            assertFalse(calm.place(key(n), n * 50L));
        }
        assertEquals(1, notices); // 3 s of 60 a second: one notice, the next waits 4 s
        assertTrue(first >= 2_000, "span below 2 s must not flag: " + first);
        assertFalse(fast.place(key(1), 10_000)); // a pause over a second starts afresh
    }

    @Test
    void oreWindowCountsDistinctBlocksInSeparateVeinsPerKind() {
        OreOptions options = new OreOptions(true, 60, 6, 4, 2, 120);
        UUID world = UUID.randomUUID();
        OreWindow window = new OreWindow();
        for (int n = 0; n < 5; n++) assertNull(window.add(world, new DigTracker.Key(n, 10, 0), false, n * 100L, options));
        assertNull(window.add(world, new DigTracker.Key(4, 10, 0), false, 600, options)); // the same block twice counts once
        assertNull(window.add(world, new DigTracker.Key(5, 10, 0), false, 700, options)); // six, but one vein: each within 5
        for (int n = 0; n < 3; n++) assertNull(window.add(world, new DigTracker.Key(40, 10, n), true, 800, options)); // debris apart
        OreWindow.Notice notice = window.add(world, new DigTracker.Key(11, 10, 0), false, 900, options);
        assertNotNull(notice); // 6 blocks apart from the other 5 (dx 6 > 5): seven diamonds, two veins
        assertEquals(new OreWindow.Notice(7, 2, false, 900), notice);
        assertNull(window.add(world, new DigTracker.Key(30, 10, 0), false, 1_000, options)); // cooldown
        OreWindow expiring = new OreWindow();
        // Six single-block finds 13 s apart, 65 s from first to last, never produce a notice.
        for (int n = 0; n < 6; n++) assertNull(expiring.add(world, new DigTracker.Key(n * 10, 10, 0), false, n * 13_000L, options));
    }

    @Test
    void digTrackerMatchesOnlyALiveStartOfTheSameSession() {
        UUID world = UUID.randomUUID();
        PlayerFrame frame = new PlayerFrame(world, 7, 1, null, 1.62, 3, 4.5, List.of(), true, false, null);
        DigTracker tracker = new DigTracker();
        DigTracker.Key a = new DigTracker.Key(1, 64, 1), b = new DigTracker.Key(2, 64, 1);
        tracker.record("START_DIGGING", a, frame, new Vec(0.5, 64, 0.5), 10f, 20f, 1, 1_000);
        tracker.record("START_DIGGING", a, frame, new Vec(0.5, 64, 0.5), 10f, 20f, 2, 1_050); // within 100 ms: one target
        tracker.record("START_DIGGING", b, frame, new Vec(0.5, 64, 0.5), 10f, 20f, 3, 1_060);
        // distinct counts only recent starts: both targets at 1,100, none by 2,200, which is 1,140
        // ms after the last start.
        assertEquals(2, tracker.distinct(1_100));
        assertEquals(0, tracker.distinct(2_200));
        DigTracker.Intent intent = tracker.matching(a, world, 7, 1_100);
        assertEquals(20f, intent.pitch());
        // The repeated start on a replaced the earlier one: the match carries the second start's
        // sequence 2.
        assertEquals(2, intent.sequence());
        assertNull(tracker.matching(a, world, 8, 1_100)); // another session
        assertNull(tracker.matching(a, UUID.randomUUID(), 7, 1_100)); // another world
        assertNull(tracker.matching(a, world, 7, 21_100)); // older than 20 s
        // A cancel clears only the cancelled block's start; b still matches below.
        tracker.record("CANCELLED_DIGGING", a, frame, null, 0f, 0f, 4, 1_200);
        assertNull(tracker.matching(a, world, 7, 1_200));
        assertNotNull(tracker.matching(b, world, 7, 1_200));
    }

    @Test
    void occlusionNeedsOneStableFullWallAcrossEveryLine() {
        World world = new World("w");
        OcclusionChecks occlusion = new OcclusionChecks(null);
        Box eyes = new Box(0.38, 65.5, 0.38, 0.62, 65.74, 0.62), target = new Box(0.2, 64, 3.2, 0.8, 65.8, 3.8);
        // Eyes at z 0.38 to 0.62 look at a target at z 3.2 to 3.8; the wall lies between them at x
        // 0, z 2, y 64 to 66.
        for (int y = 64; y <= 66; y++) world.type(0, y, 2, Material.GLASS);
        assertFalse(occlusion.hidden(world, eyes, target, 0, 0));
        assertFalse(occlusion.hidden(world, eyes, target, 400, 0)); // glass is no wall
        for (int y = 64; y <= 66; y++) world.type(0, y, 2, Material.STONE);
        assertFalse(occlusion.hidden(world, eyes, target, 1_000, 0)); // first seen
        assertFalse(occlusion.hidden(world, eyes, target, 1_300, 0)); // seen for less than 350 ms
        // 1,400 is 400 ms after the wall was first seen at 1,000, past the 350 ms needed.
        assertTrue(occlusion.hidden(world, eyes, target, 1_400, 0));
        world.type(0, 65, 2, Material.AIR); // a gap
        assertFalse(occlusion.hidden(world, eyes, target, 1_500, 0));
        world.type(0, 65, 2, Material.STONE);
        assertFalse(occlusion.hidden(world, eyes, target, 1_600, 200)); // changed: stable again only after ping + 250 ms
        assertFalse(occlusion.hidden(world, eyes, target, 1_950, 200));
        // With ping 200 the wall must hold 450 ms after the change at 1,600: 350 ms at 1,950 is
        // short, 450 ms at 2,050 is enough.
        assertTrue(occlusion.hidden(world, eyes, target, 2_050, 200));
        // 1,250 ms have passed since the last look at 2,050.
        assertFalse(occlusion.hidden(world, eyes, target, 3_300, 200)); // unseen for over 1.2 s: history restarts
        // Two cubes side by side hide only once merged into one wall.
        List<Box> cubes = List.of(new Box(0, 64, 2, 1, 65, 3), new Box(1, 64, 2, 2, 65, 3));
        Box wide = new Box(0.4, 64.2, 0.4, 1.6, 64.8, 0.6), behind = new Box(0.4, 64.2, 4, 1.6, 64.8, 4.2);
        // The wide eyes span x 0.4 to 1.6; one cube alone, or two with a 0.1 gap from x 1 to 1.1,
        // leaves a line open, while the two touching cubes at x 1 cover every line.
        assertTrue(WallGeometry.hidden(wide, behind, cubes));
        assertFalse(WallGeometry.hidden(wide, behind, List.of(cubes.get(0))));
        assertFalse(WallGeometry.hidden(wide, behind, List.of(new Box(0, 64, 2, 1, 65, 3), new Box(1.1, 64, 2, 2, 65, 3))));
    }

    @Test
    void onlyARaisedSlowingItemSlowsMovement() {
        Player player = new Player("Eve", false, new Location(new World("w"), 0.5, 64, 0.5, 0f, 0f));
        // No item in use, so nothing slows.
        assertFalse(ItemUseAllowance.slowed(player));
        player.setItemInUse(new ItemStack(Material.BREAD));
        assertTrue(ItemUseAllowance.slowed(player));
        // A raised item slows only if it is a kind that slows, such as BREAD, and DIAMOND_SWORD is
        // not one.
        player.setItemInUse(new ItemStack(Material.DIAMOND_SWORD));
        assertFalse(ItemUseAllowance.slowed(player));
        assertTrue(ItemUseAllowance.vanillaSlows("SHIELD") && ItemUseAllowance.vanillaSlows("COOKED_BEEF"));
    }
}
