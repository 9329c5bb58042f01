/*
 * Handles the audit subcommands of /iac for a Bukkit server. After a permission check and a check
 * that auditing is available, execute picks an action from the second argument. It forwards that
 * action to the DiagnosticAudit taken from the plugin context and reports the outcome to the
 * sender through say. Export is the only asynchronous action: it hands environment() to the audit,
 * then reports back from a CompletableFuture callback that is moved onto the server's main thread.
 */
package dev.cydavo.ac;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class AuditCommands {
    private final AcContext plugin;

    AuditCommands(AcContext plugin) {
        this.plugin = plugin;
    }

    /**
     * The action comes from args[1] and its operands from args[2] onward. With fewer than two
     * arguments the action defaults to status, and an unknown action prints the usage line.
     */
    void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invizac.audit")) {
            say(sender, "§cНет права invizac.audit.");
            return;
        }
        DiagnosticAudit audit = plugin.diagnostics();
        // diagnostics() can return null, so this check runs before the switch and every branch
        // below can use audit without testing it again.
        if (audit == null) {
            say(sender, "§cАудит недоступен. Проверь audit.enabled и ошибки IO при запуске.");
            return;
        }
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so "START"
        // always matches "start".
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "status";
        switch (action) {
            case "status" -> {
                Map<String, Object> status = audit.status();
                say(sender, "§7Аудит: §f" + (audit.enabled() ? "включён" : "отключён") + " §7| IO: §f" +
                        status.get("healthy") + " §7| записей: §f" + status.get("written") + " §7| очередь: §f" + status.get("queued"));
                say(sender, "§7Потеряно при переполнении: §f" + status.get("dropped") + " §7| ошибок IO: §f" +
                        status.get("ioErrors") + " §7| на диске: §f" + status.get("diskBytes") + " байт");
                say(sender, "§7Метка сервера: §f" + status.get("serverLabel"));
                for (String note : audit.policyNotes()) say(sender, "§eПолитика кика: " + note);
                // Each trace map reports its remaining seconds relative to the Clock.now() passed
                // in here.
                for (Map<String, Object> trace : audit.traces(Clock.now())) {
                    say(sender, "§e" + trace.get("player") + " §7— запись ещё " + trace.get("secondsLeft") + " сек.");
                }
            }
            case "label" -> {
                // The command must be exactly "audit label <name>". audit.label returns false for
                // a rejected name, and the red hint is shown in that case.
                if (args.length != 3) { usage(sender); return; }
                say(sender, audit.label(args[2])
                        ? "§aМетка этого запуска: " + args[2] + ". Для постоянной метки задай audit.server-label в config.yml."
                        : "§cМетка: 1..32 латинских букв, цифр, _ или -.");
            }
            case "start" -> {
                // Three or four arguments are accepted. The duration starts at the configured
                // traceSeconds and is replaced only by a valid integer fourth argument, so "start
                // Steve 120" records for 120 seconds and "start Steve abc" prints usage. Range
                // checks are left to audit.start, which returns null on success or an error text.
                if (args.length < 3 || args.length > 4) { usage(sender); return; }
                // getPlayerExact matches only an online player by exact name, so an offline player
                // is rejected before the audit is touched.
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) { say(sender, "§cИгрок не найден онлайн."); return; }
                int duration = audit.options().traceSeconds();
                try {
                    if (args.length == 4) duration = Integer.parseInt(args[3]);
                } catch (NumberFormatException exception) {
                    usage(sender);
                    return;
                }
                String error = audit.start(target.getUniqueId(), target.getName(), sender.getName(), duration, Clock.now());
                say(sender, error == null
                        ? "§aПодробная запись " + target.getName() + " включена на " + duration + " сек. Накопление риска и права игрока остаются обычными."
                        : "§c" + error);
            }
            case "stop" -> {
                if (args.length != 3) { usage(sender); return; }
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) { say(sender, "§cИгрок не найден онлайн."); return; }
                // stop returns false when the player had no active recording, and that case gets
                // the grey message instead of the confirmation.
                say(sender, audit.stop(target.getUniqueId(), sender.getName())
                        ? "§aЗапись остановлена. События сохранены."
                        : "§7Для игрока нет активной записи.");
            }
            case "mark" -> {
                // mark requires exactly four arguments: the action, the player and the label.
                if (args.length != 4) { usage(sender); return; }
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) { say(sender, "§cИгрок не найден онлайн."); return; }
                say(sender, audit.mark(target.getUniqueId(), args[3], sender.getName())
                        ? "§aМетка теста сохранена: " + args[3]
                        : "§cМетка: 1..32 латинских букв, цифр, _ или -. Например clean, meteor-reach, clicktp.");
            }
            case "export" -> {
                if (args.length != 2) { usage(sender); return; }
                // environment() is evaluated here on the command's thread, before export is
                // called, so the Bukkit calls inside it do not run inside the export work.
                CompletableFuture<Path> future = audit.export(environment(), Clock.now());
                say(sender, "§7Готовлю архив аудита. Результат будет выведен в чат и консоль.");
                // whenComplete may run on whatever thread completes the future, or at once on this
                // thread if the future is already done. That is why the report is wrapped in a
                // Runnable and dispatched below.
                future.whenComplete((path, error) -> {
                    Runnable report = () -> {
                        if (error != null) say(sender, "§cАрхив не создан: " + Text.plain(error.getMessage(), 160));
                        else {
                            // Only the file name is appended to a fixed folder path, so the
                            // message shows that path rather than the full path returned by the
                            // future.
                            String shown = "plugins/CydavoAC/exports/" + path.getFileName();
                            plugin.getLogger().info("Audit export ready: " + shown);
                            say(sender, "§aАрхив готов: §f" + shown);
                        }
                    };
                    // Report back on the main thread; skip if the plugin has been disabled meanwhile.
                    if (Bukkit.isPrimaryThread()) report.run();
                    else if (plugin.owner().isEnabled()) {
                        // runTask can still throw if the plugin is disabled between the isEnabled
                        // check and this call. The exception is caught and logged by class name
                        // only.
                        try { Bukkit.getScheduler().runTask(plugin.owner(), report); }
                        catch (RuntimeException exception) { plugin.getLogger().warning("Audit export callback unavailable: " + exception.getClass().getSimpleName()); }
                    }
                });
            }
            default -> usage(sender);
        }
    }

    private static void usage(CommandSender sender) {
        say(sender, "§7/iac audit status | label <сервер> | start <игрок> [сек] | stop <игрок> | mark <игрок> <метка> | export");
    }

    private static void say(CommandSender sender, String message) {
        sender.sendMessage("§8[§bCydavoAC§8] §r" + message);
    }

    /**
     * LinkedHashMap keeps the keys in insertion order. The "unknown" fallbacks matter because
     * Map.of throws on null values, so a missing system property would otherwise fail the whole
     * export.
     */
    static Map<String, Object> environment() {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("server", Bukkit.getVersion());
        data.put("bukkit", Bukkit.getBukkitVersion());
        data.put("onlinePlayers", Bukkit.getOnlinePlayers().size());
        data.put("java", Map.of(
                "version", System.getProperty("java.version", "unknown"),
                "vendor", System.getProperty("java.vendor", "unknown"),
                "vm", System.getProperty("java.vm.name", "unknown"),
                "os", System.getProperty("os.name", "unknown"),
                "arch", System.getProperty("os.arch", "unknown")
        ));
        Runtime runtime = Runtime.getRuntime();
        // The heap figures are a snapshot taken at the moment of the call.
        data.put("runtime", Map.of(
                "maxHeapBytes", runtime.maxMemory(),
                "totalHeapBytes", runtime.totalMemory(),
                "freeHeapBytes", runtime.freeMemory(),
                "processors", runtime.availableProcessors()
        ));
        List<Map<String, Object>> plugins = new ArrayList<>();
        Plugin[] installed = Bukkit.getPluginManager().getPlugins();
        if (installed != null) for (Plugin current : installed) {
            // The plugin list is capped at 64 entries: with 70 plugins installed, only the first
            // 64 returned by getPlugins are included.
            if (plugins.size() >= 64) break;
            plugins.add(Map.of(
                    "name", current.getName(),
                    "version", current.getDescription().getVersion(),
                    "enabled", current.isEnabled()));
        }
        data.put("plugins", plugins);
        return data;
    }
}
