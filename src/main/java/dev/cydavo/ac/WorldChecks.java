/*
 * Bukkit listener that checks a player's movement, block reach, placement, mining, item use and
 * knockback response against server-side limits, and reports offences through the shared engine's
 * flag call. Each handler first passes the player through stable and enabled, which need the
 * engine to hold a motion frame, and then cancels or sets back the event only when the engine's
 * mitigate switch is on. Short-lived per-player state lives in five UUID-keyed maps: damage events
 * record dig starts that break events consume, interact records item uses that consume events
 * check, and velocity records impulses that tick later judges. Tick expires impulses, digs and
 * uses; quit and clear drop all five maps.
 */
package dev.cydavo.ac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class WorldChecks implements Listener {
    private final AcContext plugin;
    /**
     * Dig start: block location, time seen, and the block's per-tick break damage for this player.
     */
    private record Dig(Location block, long at, double damage) {}
    private record Use(Material material, long at) {}
    /**
     * Server push: where the player stood, when, and the applied velocity.
     */
    private record Impulse(Location start, long at, Vector velocity) {}
    private final Map<UUID, Dig> digs = new HashMap<>();
    private final Map<UUID, Use> uses = new HashMap<>();
    private final Map<UUID, Impulse> impulses = new HashMap<>();
    /**
     * Placement budgets and mining-rate windows are not expired by tick; only quit or clear
     * removes them, and place drops its own entry when checks stop applying.
     */
    private final Map<UUID, PlacementBudget> places = new HashMap<>();
    private final Map<UUID, MiningRate> miningRates = new HashMap<>();

    public WorldChecks(AcContext plugin) { this.plugin = plugin; }
    /**
     * Skips players with the bypass permission or whenever SafetyRules gives any non-null reason
     * from guard and health snapshots.
     */
    private boolean stable(Player player, long now) {
        return !player.hasPermission("invizac.bypass")
                && SafetyRules.reason(now, plugin.guards().snapshot(player.getUniqueId()), plugin.health().snapshot(), plugin.settings().safety()) == null;
    }
    /**
     * False when world checks are off, the engine has no frame for the player, the motion is
     * privileged, or the player holds the world-bypass permission; callers that pass this may
     * therefore read the frame without a null check.
     */
    private boolean enabled(Player player) {
        var frame = plugin.engine().frame(player.getUniqueId());
        return plugin.settings().engine().world() && frame != null && !frame.motion().privileged()
                && !player.hasPermission("invizac.world-bypass");
    }
    private boolean far(Player player, Block block) {
        var frame = plugin.engine().frame(player.getUniqueId());
        if (frame == null) return false;
        // Ping widens the reach allowance by 0.003 per ms, capped at 1.5: a 200 ms ping adds 0.6,
        // while any ping from 500 ms adds the full 1.5.
        double allowed = frame.blockReach() + 0.65 + Math.min(1.5, Math.max(0, player.getPing()) * 0.003);
        double distance = IndependentEngine.box(block.getBoundingBox()).distance(IndependentEngine.vec(player.getEyeLocation()));
        // Within reach is not an offence; past it the offence is flagged and true is returned,
        // leaving cancellation to the caller.
        if (distance <= allowed) return false;
        plugin.engine().flag(player.getUniqueId(), "BlockReach",
                "distance=" + RiskEngine.round(distance) + " allowed=" + RiskEngine.round(allowed), false,
                Map.of("distance", distance, "allowance", allowed,
                        "block", IndependentEngine.vec(block.getLocation()),
                        "material", block.getType(),
                        "mitigationEnabled", plugin.engine().mitigate()));
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        // Teleports also arrive as move events because PlayerTeleportEvent extends
        // PlayerMoveEvent, so they are left out here.
        if (event instanceof PlayerTeleportEvent || event.getTo() == null) return;
        Player player = event.getPlayer();
        long now = Clock.now();
        if (!stable(player, now) || !enabled(player)) return;
        var frame = plugin.engine().frame(player.getUniqueId());
        // Special motion, environment grace and recent server impulses can all produce large
        // legitimate deltas, so no limit is applied while any of them holds.
        if (frame.motion().special() || plugin.engine().hasEnvironmentGrace(player.getUniqueId(), now)
                || plugin.engine().hasImpulse(player.getUniqueId(), now)) return;
        Location from = event.getFrom(), to = event.getTo();
        if (!from.getWorld().equals(to.getWorld())) return;
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        var limits = MotionModel.limits(frame.motion(), now);
        // Vertical change is checked on both sides: rising more than limits.up or falling more
        // than limits.down flags the move.
        if (horizontal > limits.horizontal() || to.getY() - from.getY() > limits.up() || to.getY() - from.getY() < -limits.down()) {
            plugin.engine().flag(player.getUniqueId(), "Teleport", "Bukkit movement delta without a server teleport", false,
                    Map.of("source", "bukkit", "from", IndependentEngine.vec(from), "to", IndependentEngine.vec(to),
                            "horizontalDelta", horizontal, "hardHorizontal", limits.horizontal(), "hardUp", limits.up(),
                            "hardDown", limits.down(), "setBack", plugin.engine().mitigate()));
            // Setting the destination back to the origin cancels the move without a teleport.
            if (plugin.engine().mitigate()) event.setTo(from);
            return;
        }
        // Phase testing is skipped for moves longer than 4 blocks, since distanceSquared above 16
        // means distance above 4.
        if (!plugin.settings().engine().phase() || from.distanceSquared(to) > 16) return;
        double height = Math.max(0.5, player.getBoundingBox().getHeight());
        // Both bodies are 0.56 wide and trimmed by 0.08 at top and bottom, so touching a floor or
        // ceiling does not count as overlap.
        BoundingBox destBody = new BoundingBox(to.getX() - 0.28, to.getY() + 0.08, to.getZ() - 0.28, to.getX() + 0.28, to.getY() + height - 0.08, to.getZ() + 0.28);
        BoundingBox fromBody = new BoundingBox(from.getX() - 0.28, from.getY() + 0.08, from.getZ() - 0.28, from.getX() + 0.28, from.getY() + height - 0.08, from.getZ() + 0.28);
        for (int x = (int) Math.floor(destBody.getMinX()); x <= Math.floor(destBody.getMaxX()); x++)
            for (int z = (int) Math.floor(destBody.getMinZ()); z <= Math.floor(destBody.getMaxZ()); z++)
                for (int y = (int) Math.floor(destBody.getMinY()); y <= Math.floor(destBody.getMaxY()); y++) {
                    // An unloaded chunk anywhere under the body ends the whole check without a
                    // flag.
                    if (!to.getWorld().isChunkLoaded(x >> 4, z >> 4)) return;
                    Block block = to.getWorld().getBlockAt(x, y, z);
                    if (!block.getType().isOccluding() || block.getType().name().contains("PISTON")) continue;
                    var solid = block.getBoundingBox();
                    // Only full cubes count; slabs, stairs and other partial shapes narrower than
                    // 0.999 on any axis are ignored.
                    if (solid.getWidthX() < .999 || solid.getWidthZ() < .999 || solid.getHeight() < .999) continue;
                    // Only new penetration is flagged; a player already inside the cube at the
                    // origin may keep moving through it.
                    if (destBody.overlaps(solid) && !fromBody.overlaps(solid)) {
                        plugin.engine().flag(player.getUniqueId(), "Phase", "new penetration of a full solid cube", false,
                                Map.of("source", "bukkit", "from", IndependentEngine.vec(from), "to", IndependentEngine.vec(to),
                                        "destinationBody", IndependentEngine.box(destBody), "solid", IndependentEngine.box(solid),
                                        "material", block.getType(), "setBack", plugin.engine().mitigate()));
                        if (plugin.engine().mitigate()) event.setTo(from);
                        return;
                    }
                }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        long now = Clock.now();
        // Dropping the budget here means placements made while checks are off never count once
        // they resume.
        if (!stable(player, now) || !enabled(player)) { places.remove(player.getUniqueId()); return; }
        // Reach is measured to the block clicked against, not to the new block.
        if (far(player, event.getBlockAgainst()) && plugin.engine().mitigate()) { event.setCancelled(true); return; }
        if (plugin.settings().engine().placementAnalysis() && player.getGameMode() == GameMode.SURVIVAL) {
            // The rate budget applies in survival only; other modes and disabled analysis discard
            // it.
            PlacementBudget budget = places.computeIfAbsent(player.getUniqueId(), ignored -> new PlacementBudget());
            Block placed = event.getBlockPlaced();
            if (budget.place(new DigTracker.Key(placed.getX(), placed.getY(), placed.getZ()), now)) {
                plugin.engine().flag(player.getUniqueId(), "PlacementRate", "sustained distinct placements exceed tick budget; advisory",
                        true, budget.diagnostic(now));
            }
        } else places.remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void damageBlock(BlockDamageEvent event) {
        Player player = event.getPlayer();
        if (!enabled(player)) return;
        // Runs at MONITOR, after the HIGHEST guard, so a dig start cancelled by the guard is never
        // recorded; it also overwrites any earlier start.
        digs.put(player.getUniqueId(), new Dig(event.getBlock().getLocation(), Clock.now(), event.getBlock().getBreakSpeed(player)));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void damageBlockGuard(BlockDamageEvent event) {
        Player player = event.getPlayer();
        long now = Clock.now();
        if (stable(player, now) && enabled(player) && invalidMining(player, event.getBlock(), now) && plugin.engine().mitigate())
            event.setCancelled(true);
    }

    private boolean invalidMining(Player player, Block target, long now) {
        // Used by both the damage guard and break handler, so one block may be evaluated on start
        // and again on break.
        if (!plugin.settings().engine().nuker()) return false;
        UUID uuid = player.getUniqueId();
        var frame = plugin.engine().frame(uuid);
        DigTracker.Key block = new DigTracker.Key(target.getX(), target.getY(), target.getZ());
        DigTracker.Intent intent = plugin.engine().dig(uuid, block, frame, now);
        // Without a client dig start matching this block the mining is neither judged nor flagged.
        if (intent == null) {
            if (plugin.diagnostics() != null)
                plugin.diagnostics().observe(uuid, "block-action", false, () -> Map.of(
                        "block", block.point(), "evaluated", false, "skipReason", "no-matching-client-start"));
            return false;
        }
        // The target cube is grown by 0.25 on every side to allow for aim and position error.
        Box exact = new Box(block.x(), block.y(), block.z(), block.x() + 1, block.y() + 1, block.z() + 1).expand(.25);
        // Ping adds 0.0007 per ms up to 0.30: 200 ms adds 0.14, while 429 ms or more hits the cap.
        double reach = frame.blockReach() + .25 + Math.min(.30, player.getPing() * .0007);
        List<Vec> eyes = new ArrayList<>(AimWindow.eyes(IndependentEngine.vec(player.getLocation()), frame.eyeHeight()));
        // Eyes are taken both from the current position and from the feet recorded with the client
        // start, if any.
        if (intent.feet() != null) eyes.addAll(AimWindow.eyes(intent.feet(), intent.eyeHeight()));
        List<AimWindow.Look> looks = new ArrayList<>(plugin.engine().looks(uuid, now, player.getPing()));
        looks.add(new AimWindow.Look(intent.yaw(), intent.pitch(), intent.at()));
        Location current = player.getLocation();
        looks.add(new AimWindow.Look(current.getYaw(), current.getPitch(), now));
        // Plausible when any eye sits within 0.60 of the grown cube or any recent, client-start or
        // current look ray from any eye hits it within reach; a non-finite ray result counts as a
        // miss.
        boolean plausible = eyes.stream().anyMatch(eye -> exact.distance(eye) < .60
                || looks.stream().anyMatch(look -> Double.isFinite(exact.ray(eye, Vec.look(look.yaw(), look.pitch()), reach))));
        // The occlusion query gets one box covering every candidate eye, each padded by 0.12.
        Box occlusionEye = null;
        for (Vec eye : eyes) {
            Box point = new Box(eye.x() - .12, eye.y() - .12, eye.z() - .12, eye.x() + .12, eye.y() + .12, eye.z() + .12);
            occlusionEye = occlusionEye == null ? point : occlusionEye.union(point);
        }
        // Occlusion is only trusted when the motion frame is at most 250 ms old.
        boolean motionStable = now - frame.motion().at() <= 250;
        boolean hidden = plugin.settings().engine().occlusion() && plugin.occlusion() != null && motionStable
                && plugin.occlusion().miningHidden(player.getWorld(), occlusionEye, block, now, player.getPing());
        MiningRate window = miningRates.computeIfAbsent(uuid, ignored -> new MiningRate());
        // Every evaluation is recorded in the rate window, whether or not the other tests fail.
        boolean rapid = window.attempt(block, now);
        boolean invalid = !plausible || hidden || rapid;
        var diagnostic = new LinkedHashMap<String, Object>();
        diagnostic.put("block", block.point());
        diagnostic.put("material", target.getType());
        diagnostic.put("clientStartAgeMs", now - intent.at());
        diagnostic.put("digSequence", intent.sequence());
        diagnostic.put("rayHit", plausible);
        diagnostic.put("hiddenByStableFullWall", hidden);
        diagnostic.put("distinctStartsLastSecond", plugin.engine().digTargets(uuid, now));
        diagnostic.put("rate", window.diagnostic(now));
        // The outcome says cancel only when the attempt is invalid and mitigation is on, matching
        // the cancellation the callers perform.
        diagnostic.put("outcome", invalid && plugin.engine().mitigate() ? "cancel" : "accept");
        if (plugin.diagnostics() != null)
            plugin.diagnostics().observe(uuid, "block-action", invalid && plugin.engine().mitigate(), () -> diagnostic);
        // One flag per attempt, chosen in order: a missed direction outranks occlusion, which
        // outranks rate.
        if (invalid)
            plugin.engine().flag(uuid, !plausible ? "NukerDirection" : hidden ? "NukerOccluded" : "NukerRate",
                    !plausible ? "client mining misses all plausible look rays"
                            : hidden ? "client mining target fully hidden by a stable full wall"
                            : "sustained distinct block starts exceed survival tick budget", true, diagnostic);
        if (invalid && plugin.engine().mitigate()) plugin.engine().rejectAction();
        return invalid;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        Player player = event.getPlayer();
        long now = Clock.now();
        // The dig start is taken out before any check, so a start is used at most once even when
        // the break is skipped.
        Dig start = digs.remove(player.getUniqueId());
        if (!stable(player, now) || !enabled(player)) return;
        if (invalidMining(player, event.getBlock(), now) && plugin.engine().mitigate()) { event.setCancelled(true); return; }
        var frame = plugin.engine().frame(player.getUniqueId());
        Block block = event.getBlock();
        if (plugin.engine().dig(player.getUniqueId(), new DigTracker.Key(block.getX(), block.getY(), block.getZ()), frame, now) == null) return;
        if (far(player, event.getBlock()) && plugin.engine().mitigate()) { event.setCancelled(true); return; }
        // Timing needs the start to be on this same block and a damage strictly between 0 and 1;
        // damage of 1 or more breaks instantly.
        if (start == null || !start.block.equals(event.getBlock().getLocation()) || start.damage <= 0 || start.damage >= 1) return;
        // Expected break time in ms: ticks needed at the recorded per-tick damage, 50 ms per tick.
        double expected = Math.ceil(1.0 / start.damage) * 50.0;
        // Only breaks expected to take over 400 ms are judged, and they are flagged when faster
        // than half that time: damage 0.0625 gives 16 ticks, 800 ms, so a break under 400 ms after
        // the start is flagged, while damage 0.125 gives exactly 400 ms and is skipped.
        if (expected > 400 && now - start.at < expected * 0.5) plugin.engine().flag(player.getUniqueId(), "FastBreak",
                "observed=" + (now - start.at) + " ms expected~" + Math.round(expected), true,
                Map.of("observedMs", now - start.at, "expectedMs", expected, "breakDamage", start.damage,
                        "material", event.getBlock().getType()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void interact(PlayerInteractEvent event) {
        // Only the main-hand event is handled, so a click that fires once per hand is counted
        // once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        long now = Clock.now();
        if (!stable(player, now) || !enabled(player)) return;
        // Cancelling for reach does not stop the method; a right click with an item still records
        // the use below.
        if (event.getClickedBlock() != null && far(player, event.getClickedBlock()) && plugin.engine().mitigate()) event.setCancelled(true);
        if (!event.hasItem() || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) return;
        uses.put(player.getUniqueId(), new Use(event.getItem().getType(), now));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void consume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        Use use = uses.remove(player.getUniqueId());
        long now = Clock.now();
        // The recorded use is removed first and is only compared when the consumed item has the
        // same material.
        if (use == null || !stable(player, now) || !enabled(player) || use.material != event.getItem().getType()) return;
        // Consumption finishing under 350 ms after the right click is flagged.
        if (now - use.at < 350) plugin.engine().flag(player.getUniqueId(), "FastUse", "very short observed consumption", true,
                Map.of("observedMs", now - use.at, "material", use.material));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void velocity(PlayerVelocityEvent event) {
        Player player = event.getPlayer();
        var velocity = event.getVelocity();
        // Every push reaches the engine, whether or not the velocity check is on.
        plugin.engine().impulse(player.getUniqueId(), new Vec(velocity.getX(), velocity.getY(), velocity.getZ()));
        // Pushes under 0.30 horizontally are not tracked: (0.2, 0.5, 0.2) has a horizontal length
        // of about 0.283 and is ignored.
        if (!plugin.settings().engine().velocity() || velocity.clone().setY(0).length() < 0.30) return;
        impulses.put(player.getUniqueId(), new Impulse(player.getLocation().clone(), Clock.now(), velocity.clone()));
    }

    /** Checks players' response to pending server impulses and expires old tracked state. */
    public void tick(long now) {
        // Returning true drops the impulse; only impulses still inside their wait window stay for
        // a later tick.
        impulses.entrySet().removeIf(entry -> {
            Impulse impulse = entry.getValue();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline() || !player.getWorld().equals(impulse.start.getWorld())) return true;
            // The wait is ping plus 500 ms, at least 750: a 100 ms ping waits 750 ms, a 400 ms
            // ping waits 900 ms.
            long window = Math.max(750, player.getPing() + 500L);
            if (now - impulse.at < window) return false;
            // Impulses older than 2500 ms, or for players no longer stable or enabled, are dropped
            // unjudged.
            if (now - impulse.at > 2500 || !stable(player, now) || !enabled(player)) return true;
            var frame = plugin.engine().frame(player.getUniqueId());
            if (frame == null || frame.motion().special() || player.isInsideVehicle()) return true;
            Vec displacement = IndependentEngine.vec(player.getLocation()).subtract(IndependentEngine.vec(impulse.start));
            // Flags only when the player moved under 0.08 horizontally, no entity is within 2
            // blocks, and no block lies within 1.5 along the push's horizontal direction from 0.8
            // above the start.
            if (displacement.horizontal() < 0.08 && player.getNearbyEntities(2, 2, 2).isEmpty()
                    && player.getWorld().rayTraceBlocks(impulse.start.clone().add(0, 0.8, 0), impulse.velocity.clone().setY(0).normalize(), 1.5) == null) {
                plugin.engine().flag(player.getUniqueId(), "VelocityResponse", "little displacement after a server impulse", true,
                        Map.of("elapsedMs", now - impulse.at, "displacement", displacement,
                                "impulse", new Vec(impulse.velocity.getX(), impulse.velocity.getY(), impulse.velocity.getZ())));
            }
            // Each judged impulse is discarded after one evaluation, flagged or not.
            return true;
        });
        // Dig starts expire after 20 seconds and item uses after 10.
        digs.entrySet().removeIf(entry -> now - entry.getValue().at > 20_000);
        uses.entrySet().removeIf(entry -> now - entry.getValue().at > 10_000);
    }

    @EventHandler public void quit(PlayerQuitEvent event) {
        // Removes the departing player's entries from all five maps.
        UUID id = event.getPlayer().getUniqueId(); digs.remove(id); uses.remove(id); impulses.remove(id); places.remove(id); miningRates.remove(id);
    }
    /**
     * Empties all five maps, forgetting every pending dig, use, impulse, placement budget and
     * mining window.
     */
    public void clear() { digs.clear(); uses.clear(); impulses.clear(); places.clear(); miningRates.clear(); }
}
