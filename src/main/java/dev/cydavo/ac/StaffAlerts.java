/*
 * Keeps each staff member's alert on/off choice in alerts.yml under the plugin data folder and
 * sends prefixed alerts to online players entitled to them. Choices load once in the constructor,
 * and set rewrites the whole file immediately. General alerts need invizac.alerts and ore alerts
 * invizac.orealerts, each combined with the stored choice or the configured default; both can also
 * log to the console.
 */
package dev.cydavo.ac;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Сохраняет выбор уведомлений отдельно от данных игрока. */
public final class StaffAlerts {
  private final AcContext plugin;
  private final Map<UUID, Boolean> preferences = new HashMap<>();
  private final File file;

  public StaffAlerts(AcContext plugin) {
    this.plugin = plugin;
    this.file = new File(plugin.getDataFolder(), "alerts.yml");
    YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
    // Keys that are not valid UUIDs are skipped, so such entries vanish on the next save.
    for (String key : y.getKeys(false)) {
      try { preferences.put(UUID.fromString(key), y.getBoolean(key)); }
      catch (IllegalArgumentException ignored) {}
    }
  }

  public boolean enabled(Player player) {
    if (!player.hasPermission("invizac.alerts")) return false;
    // Players without a stored choice follow the current defaultAlerts, so changing that default
    // affects only them.
    return preferences.getOrDefault(player.getUniqueId(), plugin.settings().defaultAlerts());
  }

  public void set(Player player, boolean value) {
    preferences.put(player.getUniqueId(), value);
    save();
  }

  public void broadcast(String message) {
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (enabled(player)) {
        player.sendMessage("§8[§bCydavoAC§8] §r" + message);
      }
    }
    if (plugin.settings().consoleAlerts()) {
      plugin.getLogger().info(Text.plain(message, 512));
    }
  }

  /** Уведомления о рудах получают только игроки с правом invizac.orealerts. */
  public void ore(String message) {
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (player.hasPermission("invizac.orealerts")
        && preferences.getOrDefault(player.getUniqueId(), plugin.settings().defaultAlerts())) {
        player.sendMessage("§8[§bCydavoAC§8] §r" + message);
      }
    }
    if (plugin.settings().consoleAlerts()) {
      plugin.getLogger().info(Text.plain(message, 512));
    }
  }

  public void save() {
    YamlConfiguration y = new YamlConfiguration();
    preferences.forEach((id, value) -> y.set(id.toString(), value));
    // A failed write is only logged; the choice still holds in memory.
    try { y.save(file); } catch (IOException e) {
      plugin.getLogger().warning("Не удалось сохранить выбор уведомлений: " + e.getMessage());
    }
  }
}
