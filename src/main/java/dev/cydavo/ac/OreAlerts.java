/*
 * Watches diamond ore and ancient debris being broken and posts a statistics-only alert when a
 * player's OreWindow reports enough blocks spread over enough separate groups. Ore blocks placed
 * within the last 24 hours are remembered in an insertion-ordered map capped at 8192 entries and
 * skipped when broken, so re-mining placed ore is not counted. A break is counted only after
 * engine().dig accepts it for the player's current frame. Each player's window lives in a map that
 * is cleared on quit.
 */
package dev.cydavo.ac;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Reports duplicate-proof mining statistics. Stats are evidence for owner review, not proof of cheating. */
final class OreAlerts implements Listener {
    private final AcContext plugin;
    private final Map<UUID, OreWindow> windows = new HashMap<>();
    /**
     * Insertion order keeps the oldest placements first, which lets eviction remove them from the
     * front.
     */
    private final LinkedHashMap<Placed, Long> placed = new LinkedHashMap<>();

    private record Placed(UUID world, DigTracker.Key block) {}

    OreAlerts(AcContext plugin) { this.plugin = plugin; }

    static boolean ore(Material material) {
        return material == Material.DIAMOND_ORE || material == Material.DEEPSLATE_DIAMOND_ORE
                || material == Material.ANCIENT_DEBRIS;
    }

    static DigTracker.Key key(Block block) { return new DigTracker.Key(block.getX(), block.getY(), block.getZ()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        if (plugin.settings().ores().enabled() && ore(event.getBlock().getType())) {
            long now = Clock.now();
            // Entries older than 24 hours, 86,400,000 ms, are pruned before each insert; the map
            // is then trimmed from the oldest end down to 8192.
            placed.entrySet().removeIf(entry -> now - entry.getValue() > 24L * 60L * 60L * 1000L);
            placed.put(new Placed(event.getBlock().getWorld().getUID(), key(event.getBlock())), now);
            while (placed.size() > 8192) placed.remove(placed.keySet().iterator().next());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void mined(BlockBreakEvent event) {
        if (!plugin.settings().ores().enabled() || !ore(event.getBlock().getType())) return;
        Player player = event.getPlayer();
        long now = Clock.now();
        Block block = event.getBlock();
        UUID world = block.getWorld().getUID();
        DigTracker.Key key = key(block);
        // The placement entry is removed either way, so one placement excuses a single break, and
        // only if it was at most 24 hours old.
        Long placedAt = placed.remove(new Placed(world, key));
        if (placedAt != null && now - placedAt <= 24L * 60L * 60L * 1000L) return;
        // Creative and spectator players and holders of either bypass permission are not counted.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR
                || player.hasPermission("invizac.bypass") || player.hasPermission("invizac.world-bypass")) return;
        PlayerFrame frame = plugin.engine().frame(player.getUniqueId());
        if (frame == null || plugin.engine().dig(player.getUniqueId(), key, frame, now) == null) return;
        // The window is created on a player's first counted break; a null notice means no
        // threshold was met, the block repeated, or the cooldown is still running.
        OreWindow.Notice notice = windows.computeIfAbsent(player.getUniqueId(), ignored -> new OreWindow())
                .add(world, key, block.getType() == Material.ANCIENT_DEBRIS, now, plugin.settings().ores());
        if (notice == null) return;
        // The alert text gives the block count, ore type, group count and span in seconds, at
        // least 1, so a 900 ms span reads as 1.
        plugin.alerts().ore("§e" + player.getName() + " §7добыл §f" + notice.blocks()
                + " §7блоков " + (notice.debris() ? "древних обломков" : "алмазной руды")
                + " в §f" + notice.veins() + " §7группах за "
                + Math.max(1L, notice.spanMs() / 1000L)
                + " сек. §8[статистика; требуется наблюдение]");
        // Diagnostics mark the notice as not punitive, matching the statistics-only alert.
        if (plugin.diagnostics() != null) plugin.diagnostics().event("ore-notice", player.getUniqueId(),
                Map.of("blocks", notice.blocks(), "groups", notice.veins(),
                        "debris", notice.debris(), "spanMs", notice.spanMs(), "punitive", false));
    }

    /**
     * Runs at MONITOR to drop the player's window, so a rejoining player starts with an empty
     * count.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) { windows.remove(event.getPlayer().getUniqueId()); }
}
