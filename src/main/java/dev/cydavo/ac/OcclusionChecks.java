/*
 * Decides whether a melee target's whole recent position envelope was hidden from every eye
 * position the attacker could have had, using only full-cube blocks that SolidHistory considers
 * stable; when hidden it flags the attacker and, if mitigation is on, cancels the hit. Block
 * place, break, physics, piston and explosion events invalidate SolidHistory in a 3x3x3
 * neighbourhood, so changed blocks must pass stable() again before they count as walls.
 * miningHidden reuses the same block scan for a target block while exempting that block itself. A
 * separate monitor handler only records final damage outcomes for diagnostics.
 */
package dev.cydavo.ac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.util.BoundingBox;

/** Rejects melee attacks only when the historic target envelope is totally hidden by stable full-cube walls. */
public final class OcclusionChecks implements Listener {
    private final AcContext plugin;
    /**
     * Per-block stability record keyed by world and coordinates, shared by the attack and mining
     * scans and reset only by clear().
     */
    private final SolidHistory solids = new SolidHistory();

    OcclusionChecks(AcContext plugin) { this.plugin = plugin; }

    /**
     * Runs at MONITOR without ignoreCancelled so it sees the final outcome, cancelled or not,
     * after other handlers; the fields map is built before observe, which only receives a supplier
     * returning it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void damageOutcome(EntityDamageByEntityEvent event) {
        if (plugin.diagnostics() == null) return;
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof LivingEntity target)) return;
        long now = Clock.now();
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("source", "bukkit-damage-monitor");
        fields.put("targetEntityId", target.getEntityId());
        fields.put("cause", event.getCause());
        fields.put("cancelled", event.isCancelled());
        fields.put("damage", event.getDamage());
        fields.put("finalDamage", event.getFinalDamage());
        fields.put("recentAttack", plugin.engine().recentAttack(attacker.getUniqueId(), target.getEntityId(), now));
        plugin.diagnostics().observe(attacker.getUniqueId(), "combat-damage", event.isCancelled(), () -> fields);
    }

    /**
     * Runs at HIGHEST and skips hits already cancelled, so only attacks still going ahead are
     * examined.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void attack(EntityDamageByEntityEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (!(event.getDamager() instanceof Player attacker) || !(event.getEntity() instanceof LivingEntity target)) return;
        long now = Clock.now();
        PlayerFrame frame = plugin.engine().frame(attacker.getUniqueId());
        // Any of these stops the check: the feature or world checks switched off, no frame,
        // privileged or special motion, an unusual weapon, a motion sample older than 250 ms,
        // either bypass permission, any safety reason, or the target being in a different world
        // from the frame.
        if (!plugin.settings().engine().occlusion() || !plugin.settings().engine().world()
            || frame == null || frame.motion().privileged() || frame.motion().special()
            || frame.unusualWeapon() || now - frame.motion().at() > 250L
            || attacker.hasPermission("invizac.world-bypass")
            || attacker.hasPermission("invizac.bypass")
            || SafetyRules.reason(now, plugin.guards().snapshot(attacker.getUniqueId()),
            plugin.health().snapshot(), plugin.settings().safety()) != null
            || !frame.world().equals(target.getWorld().getUID())) return;
        EntityHistory tracked = plugin.engine().history(target.getEntityId());
        EntityHistory attackerTrack = plugin.engine().history(frame.entityId());
        // Both position histories must exist and be in the frame's world, and the target must be
        // attackable.
        if (tracked == null || attackerTrack == null || !tracked.attackable()
            || !tracked.world().equals(frame.world()) || !attackerTrack.world().equals(frame.world())) return;
        // Both envelopes are taken for the attacker's ping; a null envelope ends the check without
        // a verdict.
        Box historic = tracked.envelope(now, frame.motion().ping());
        Box attackerHistoric = attackerTrack.envelope(now, frame.motion().ping());
        if (historic == null || attackerHistoric == null) return;
        // The current bounding box is merged in and everything grows by 0.12 per side, so a hit is
        // rejected only if a slightly larger volume is hidden.
        Box targetEnvelope = historic.union(IndependentEngine.box(target.getBoundingBox())).expand(0.12D);
        Box attackerEnvelope = attackerHistoric.union(IndependentEngine.box(attacker.getBoundingBox()));
        // Eye region spans the attacker envelope widened 0.12 horizontally, from 0.35 above its
        // bottom to 0.25 above its top; an envelope with y from 64.0 to 65.8 gives eye heights
        // 64.35 to 66.05.
        Box eyes = new Box(attackerEnvelope.minX() - 0.12D,
            attackerEnvelope.minY() + 0.35D, attackerEnvelope.minZ() - 0.12D,
            attackerEnvelope.maxX() + 0.12D,
            attackerEnvelope.maxY() + 0.25D, attackerEnvelope.maxZ() + 0.12D);
        // The engine's predicted position plus eye height adds a box of plus or minus 0.15
        // horizontally and 0.40 vertically; every widening of the eye region makes a hidden
        // verdict harder.
        Vec local = plugin.engine().position(attacker.getUniqueId());
        if (local != null) {
            Vec predictedEye = local.add(new Vec(0.0D, frame.eyeHeight(), 0.0D));
            eyes = eyes.union(new Box(predictedEye.x() - 0.15D, predictedEye.y() - 0.40D,
                predictedEye.z() - 0.15D, predictedEye.x() + 0.15D,
                predictedEye.y() + 0.40D, predictedEye.z() + 0.15D));
        }
        boolean hidden = hidden(attacker.getWorld(), eyes, targetEnvelope, now, frame.motion().ping());
        Map<String, Object> fields = Map.of("source", "bukkit", "targetEntityId", target.getEntityId(),
            "eyes", eyes, "targetEnvelope", targetEnvelope,
            "targetHistorySamples", tracked.samples().size(),
            "attackerHistorySamples", attackerTrack.samples().size(),
            "hidden", hidden,
            "cancelled", hidden && plugin.engine().mitigate());
        if (plugin.diagnostics() != null) plugin.diagnostics().observe(attacker.getUniqueId(), "occlusion",
            hidden && plugin.engine().mitigate(), () -> fields);
        if (!hidden) return;
        // The flag is raised even when mitigation is off; only cancellation and the prevented
        // record depend on mitigate().
        plugin.engine().flag(attacker.getUniqueId(), "OccludedAttack", "entire historic target hidden by a stable full solid wall", false, fields);
        if (plugin.engine().mitigate()) {
            event.setCancelled(true);
            plugin.engine().rejectAction();
            plugin.engine().prevented(attacker.getUniqueId(), frame.epoch(), now, "OccludedAttack", "wall-attack-cancelled");
        }
    }

    /**
     * Entity check: no block is exempt and WallGeometry.hidden decides.
     */
    boolean hidden(World world, Box eyes, Box target, long now, int ping) {
        return hidden(world, eyes, target, now, ping, null);
    }

    /**
     * The target is the unit cube of the dug block, whose own key is exempt so it cannot act as
     * its own wall; the adjacent-target geometry test is used instead.
     */
    boolean miningHidden(World world, Box eyes, DigTracker.Key target, long now, int ping) {
        return hidden(world, eyes, new Box(target.x(), target.y(), target.z(),
                target.x() + 1, target.y() + 1, target.z() + 1), now, ping,
                new SolidHistory.Key(world.getUID(), target.x(), target.y(), target.z()));
    }

    /**
     * Collects stable full-cube walls inside the block range covering both eye region and target,
     * then leaves the ray geometry to WallGeometry.
     */
    private boolean hidden(World world, Box eyes, Box target, long now,
                                  int ping, SolidHistory.Key exempt) {
        Box area = eyes.union(target);
        int minX = (int) Math.floor(area.minX()), maxX = (int) Math.floor(area.maxX());
        int minY = (int) Math.floor(area.minY()), maxY = (int) Math.floor(area.maxY());
        int minZ = (int) Math.floor(area.minZ()), maxZ = (int) Math.floor(area.maxZ());
        // Counts the blocks to scan; x 10.2 to 13.9, y 64.0 to 65.5 and z 5.0 to 6.0 give 4 by 2
        // by 2 = 16. Above 512, or outside world height, the answer is not hidden, so uncertain
        // cases never reject.
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume < 1 || volume > 512L
            || minY < world.getMinHeight() || maxY >= world.getMaxHeight()) return false;
        List<Box> walls = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // Without a loaded chunk there is no current block state, so the scan stops with not
            // hidden.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return false; // no present state
            for (int y = minY; y <= maxY; y++) {
                Block block = world.getBlockAt(x, y, z);
                SolidHistory.Key key = new SolidHistory.Key(world.getUID(), x, y, z);
                if (key.equals(exempt)) continue; // the intended target block
                Box cube = fullCube(block);
                // A block that is not a full cube resets its history; a full cube counts only once
                // stable() accepts its current block-data string for this time and ping.
                if (cube == null) solids.invalidate(key);
                else if (solids.stable(key, block.getBlockData().getAsString(), now, ping)) walls.add(cube);
            }
        }
        return exempt == null ? WallGeometry.hidden(eyes, target, walls)
            : WallGeometry.hiddenAdjacentTarget(eyes, target, walls);
    }

    /**
     * Returns a world-space unit box only for blocks whose collision shape is exactly one 1x1x1
     * box, excluding air kinds, and material names containing piston, glass or leaves, barriers
     * and passable blocks.
     */
    private static Box fullCube(Block block) {
        String material = block.getType().name();
        if (material.equals("AIR") || material.equals("CAVE_AIR") || material.equals("VOID_AIR")
            || material.contains("PISTON") || material.contains("GLASS")
            || material.contains("LEAVES") || material.equals("BARRIER") || block.isPassable()) return null;
        Collection<BoundingBox> boxes = block.getCollisionShape().getBoundingBoxes();
        // Zero or several boxes, such as stairs, are never treated as a full wall.
        if (boxes.size() != 1) return null;
        BoundingBox shape = boxes.iterator().next();
        if (Math.abs(shape.getWidthX() - 1.0D) > 1e-7
            || Math.abs(shape.getHeight() - 1.0D) > 1e-7
            || Math.abs(shape.getWidthZ() - 1.0D) > 1e-7) return null;
        // Shape given relative to the block, starting at 0,0,0: translate it to the block's
        // coordinates.
        if (Math.abs(shape.getMinX()) < 1e-7 && Math.abs(shape.getMinY()) < 1e-7
            && Math.abs(shape.getMinZ()) < 1e-7) return new Box(block.getX(), block.getY(), block.getZ(),
            block.getX() + 1.0D, block.getY() + 1.0D, block.getZ() + 1.0D);
        // Shape already in world coordinates at the block's corner: use it directly; any other
        // offset is rejected.
        if (Math.abs(shape.getMinX() - block.getX()) < 1e-7
            && Math.abs(shape.getMinY() - block.getY()) < 1e-7
            && Math.abs(shape.getMinZ() - block.getZ()) < 1e-7) return IndependentEngine.box(shape);
        return null;
    }

    /**
     * Invalidates the block and all 26 neighbours, 27 keys in total.
     */
    private void invalidate(Block block) {
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++)
            solids.invalidate(new SolidHistory.Key(block.getWorld().getUID(),
                block.getX() + x, block.getY() + y, block.getZ() + z));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) { invalidate(event.getBlock()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) { invalidate(event.getBlock()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void physics(BlockPhysicsEvent event) { invalidate(event.getBlock()); }

    /**
     * Both the piston and every block it moves are invalidated along with their neighbours.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void piston(BlockPistonExtendEvent event) {
        invalidate(event.getBlock());
        event.getBlocks().forEach(this::invalidate);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void pistonBack(BlockPistonRetractEvent event) {
        invalidate(event.getBlock());
        event.getBlocks().forEach(this::invalidate);
    }

    /**
     * Every block removed by the explosion is invalidated with its neighbours.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void explosion(BlockExplodeEvent event) { event.blockList().forEach(this::invalidate); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void explosion(EntityExplodeEvent event) { event.blockList().forEach(this::invalidate); }

    /**
     * Drops all stability records, so every wall has to become stable again before it counts.
     */
    void clear() { solids.clear(); }
}
