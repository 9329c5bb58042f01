/*
 * Handles the /iac administration command and the /icheck moderator-check command, and offers tab
 * completion for both. onCommand sends /icheck to check and otherwise dispatches on the lowercased
 * first argument, falling back to help when no argument is given. Audit subcommands go to a new
 * AuditCommands. Each branch runs its permission test through permit before it reads the shared
 * AcContext (settings, risk engine, guards, health, checks, alerts), and every reply goes through
 * say so it carries the same prefix. onTabComplete builds candidates behind the same permission
 * checks and keeps those starting with the last typed argument.
 */
package dev.cydavo.ac;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves both commands and tells them apart by Command.getName() rather than by the label typed,
 * so an alias reaches the same branch as the main name.
 */
public final class CydavoCommands implements CommandExecutor, TabCompleter {

    /**
     * The only field; every branch reads live state through it, and nothing is kept per sender
     * between calls.
     */
    private final AcContext plugin;

    public CydavoCommands(AcContext plugin) {
        this.plugin = plugin;
    }

    /**
     * Prepends the coloured tag and then §r, which resets formatting so the message's own colour
     * codes start from a clean state.
     */
    private static void say(CommandSender s, String m) {
        s.sendMessage("§8[§bCydavoAC§8] §r" + m);
    }

    /**
     * Returns true without output when the permission is held; on refusal it has already told the
     * sender, so callers only need to return true.
     */
    private static boolean permit(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        say(sender, "§cНет права " + permission + ".");
        return false;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's default locale, where rules such
     * as the Turkish dotless i would stop "INFO" from matching "info".
     */
    private static String word(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the exact name of an online player only; on null the sender has already been told,
     * and every caller simply stops.
     */
    private static Player player(CommandSender sender, String name) {
        Player found = Bukkit.getPlayerExact(name);
        if (found == null) {
            say(sender, "§cИгрок не найден онлайн.");
        }
        return found;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
                             String[] args) {
        // The /icheck test comes before any argument parsing, so check receives the raw args and
        // handles an empty array itself.
        if (command.getName().equalsIgnoreCase("icheck")) {
            return check(sender, args);
        }
        // Only the subcommand is lowercased; later arguments such as player names keep their
        // original case. With no arguments "help" is used, which still needs invizac.info.
        String sub = args.length == 0 ? "help" : word(args[0]);
        switch (sub) {
            case "help" -> {
                if (!permit(sender, "invizac.info")) {
                    return true;
                }
                // Help lists every subcommand whatever other permissions the sender holds.
                say(sender, "§bCydavoAC §f2.6.0-rc.1 §7— независимый движок");
                say(sender, "§7/iac status | alerts [on|off] | info <игрок> | suspects "
                        + "| reload | reset <игрок> | grace <игрок> <сек>");
                say(sender, "§7/iac audit status | start <игрок> [сек] | stop <игрок> "
                        + "| mark <игрок> <метка> | export");
                say(sender, "§7/icheck <игрок> | stop <игрок> [passed|failed|cancelled] "
                        + "| msg <игрок> <текст> | list | extend <игрок> <мин> | take <игрок>");
            }
            case "status" -> {
                if (!permit(sender, "invizac.info")) {
                    return true;
                }
                // One health snapshot feeds both the TPS and tick values, so the two numbers in
                // the line come from the same moment.
                SafetyRules.Health health = plugin.health().snapshot();
                // The mode label depends only on the kicks setting; a null engine shows the test
                // label here and in info.
                say(sender, "§7Режим: §f"
                        + (plugin.settings().kicks() ? "balanced" : "observe")
                        + " §7| движок: §f"
                        + (plugin.engine() == null ? "тест" : plugin.engine().version()));
                say(sender, "§7TPS: §f" + RiskEngine.round(health.tps())
                        + " §7| последний tick: §f" + RiskEngine.round(health.tickMs()) + " ms");
                say(sender, "§7Очередь: §f" + plugin.risk().queued()
                        + " §7| пропущено при перегрузке: §f" + plugin.risk().dropped()
                        + " §7| проверок: §f" + plugin.checks().sessions().size());
                say(sender, "§7ViaVersion/ViaBackwards: §f"
                        + Bukkit.getPluginManager().isPluginEnabled("ViaVersion") + "/"
                        + Bukkit.getPluginManager().isPluginEnabled("ViaBackwards"));
                // Packet counters exist only on a real engine, so the line is skipped when it is
                // null.
                if (plugin.engine() != null) {
                    say(sender, "§7Пакетов заблокировано: §f" + plugin.engine().rejected()
                            + " §7| ошибок декодирования: §f" + plugin.engine().failures());
                }
                RiskPolicy policy = plugin.settings().risk();
                // The span is shown in whole seconds by long division: 90500 ms prints as 90.
                say(sender, "§7Устойчивые серии: §f" + policy.persistentFamilies()
                        + " §7| порог §f" + policy.persistentScore() + " / "
                        + policy.persistentSamples() + " наблюдений / "
                        + policy.persistentSpanMs() / 1000L + " сек.");
            }
            case "reload" -> {
                if (!permit(sender, "invizac.reload")) {
                    return true;
                }
                try {
                    // apply runs only after Settings.load has returned, so if the file fails to
                    // load, this call does not replace the running settings.
                    plugin.apply(Settings.load(new File(plugin.getDataFolder(), "config.yml")));
                    say(sender, "§aКонфигурация проверена и применена. Риск сброшен. "
                            + "Лимиты audit/logging применяются после перезапуска.");
                } catch (Exception exception) {
                    // Any Exception from loading or applying is caught and reported, and its
                    // message goes through Text.plain with 200 before it is shown.
                    say(sender, "§cКонфигурация не применена: "
                            + Text.plain(exception.getMessage(), 200));
                }
            }
            case "alerts" -> {
                if (!permit(sender, "invizac.alerts")) {
                    return true;
                }
                // Alert toggling is per player; console senders get a pointer to the config key
                // instead.
                if (!(sender instanceof Player staff)) {
                    say(sender, "§7Настрой alerts.console в config.yml.");
                    return true;
                }
                // Without an argument the current setting is toggled.
                boolean wanted;
                // One argument toggles; exactly two must end in on or off, compared lowercased, so
                // "/iac alerts ON" gives wanted = true; any other count prints the usage line.
                if (args.length == 1) {
                    wanted = !plugin.alerts().enabled(staff);
                } else if (args.length == 2
                        && (word(args[1]).equals("on") || word(args[1]).equals("off"))) {
                    wanted = word(args[1]).equals("on");
                } else {
                    say(sender, "§c/iac alerts [on|off]");
                    return true;
                }
                // The chosen value is stored before the confirmation, so the message matches the
                // new setting.
                plugin.alerts().set(staff, wanted);
                say(sender, wanted ? "§aУведомления включены." : "§7Уведомления выключены.");
            }
            case "suspects" -> {
                if (!permit(sender, "invizac.info")) {
                    return true;
                }
                // Copied into an ArrayList so it can be sorted in place.
                List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
                // Highest risk first. score builds a new ledger snapshot at Clock.now() on each
                // call, so the sort, the filter and the printed value each compute their own.
                players.sort(Comparator.comparingDouble(
                        (Player other) -> score(other)).reversed());
                // Keeps scores at or above alertScore and then the first 20 of the sorted list.
                // With alertScore 10 and scores 12, 10 and 9.5, only the first two are shown.
                List<Player> top = players.stream()
                        .filter(other -> score(other)
                                >= plugin.settings().risk().alertScore())
                        .limit(20).toList();
                if (top.isEmpty()) {
                    say(sender, "§7Игроков с накопленными нарушениями нет.");
                }
                for (Player other : top) {
                    say(sender, "§e" + other.getName() + " §7— риск §c"
                            + RiskEngine.round(score(other)));
                }
            }
            case "info" -> {
                if (!permit(sender, "invizac.info")) {
                    return true;
                }
                // Exactly one player name; extra words print the usage line.
                if (args.length != 2) {
                    say(sender, "§c/iac info <игрок>");
                    return true;
                }
                Player target = player(sender, args[1]);
                if (target == null) {
                    return true;
                }
                // guard may be null, which is shown as "?" for jitter. A null reason means scoring
                // is active; otherwise the text names the pause cause.
                SafetyRules.Guard guard = plugin.guards().snapshot(target.getUniqueId());
                String reason = SafetyRules.reason(Clock.now(), guard,
                        plugin.health().snapshot(), plugin.settings().safety());
                // A player with no risk state has no snapshot, and the score, punitive score and
                // sample count then show as zero.
                RiskEngine.State state = plugin.risk().state(target.getUniqueId());
                RiskLedger.Snapshot snapshot = state == null ? null
                        : state.ledger().snapshot(Clock.now(), plugin.settings().risk());
                // The client value comes from the engine, or the test label when there is none.
                say(sender, "§e" + target.getName() + " §7| клиент: §f"
                        + (plugin.engine() == null ? "тест" : plugin.engine()
                        .client(target.getUniqueId())));
                say(sender, "§7Ping: §f" + target.getPing() + " ms §7| jitter: §f"
                        + (guard == null ? "?" : guard.jitterMs())
                        + " §7| оценка: §f" + (reason == null ? "активна"
                        : "пауза: " + reason));
                // Both the general score and the punitive score used for kicks are rounded through
                // RiskEngine.round.
                say(sender, "§7Риск: §c"
                        + (snapshot == null ? 0.0 : RiskEngine.round(snapshot.score()))
                        + " §7| для кика: §c"
                        + (snapshot == null ? 0.0
                        : RiskEngine.round(snapshot.punitiveScore()))
                        + " §7| наблюдений: §f"
                        + (snapshot == null ? 0 : snapshot.punitiveSamples()));
                // Without state the last check shows a dash and the skipped count shows 0.
                say(sender, "§7Последняя проверка: §f"
                        + (state == null ? "—" : state.lastCheck())
                        + " §7| пропущено из-за нестабильности: §f"
                        + (state == null ? 0L : state.skipped()));
                if (snapshot != null) {
                    // Printed only when a snapshot exists; the span again truncates to whole
                    // seconds, and a null kickReason means the kick condition is not met.
                    say(sender, "§7Семейств: §f" + snapshot.families()
                            + " §7| серия: §f" + snapshot.spanMs() / 1000L
                            + " сек. §7| условие кика: §f"
                            + (snapshot.kickReason() == null ? "не выполнено"
                            : snapshot.kickReason()));
                }
            }
            case "reset" -> {
                if (!permit(sender, "invizac.admin")) {
                    return true;
                }
                if (args.length != 2) {
                    say(sender, "§c/iac reset <игрок>");
                    return true;
                }
                Player target = player(sender, args[1]);
                if (target == null) {
                    return true;
                }
                // The reset happens before the audit record, which stores the target's UUID and
                // the sender's name as actor.
                plugin.risk().reset(target.getUniqueId());
                say(sender, "§aРиск " + target.getName() + " сброшен.");
                plugin.audit("manual-reset", Map.of("uuid", target.getUniqueId(),
                        "actor", sender.getName()));
            }
            case "grace" -> {
                if (!permit(sender, "invizac.admin")) {
                    return true;
                }
                // Needs exactly a player and a number of seconds.
                if (args.length != 3) {
                    say(sender, "§c/iac grace <игрок> <секунды 1..600>");
                    return true;
                }
                Player target = player(sender, args[1]);
                if (target == null) {
                    return true;
                }
                final int seconds;
                try {
                    // A non-numeric value and an out-of-range one both end in the same
                    // NumberFormatException handler, so "0", "601" and "abc" are refused with one
                    // message while "1" and "600" pass.
                    seconds = Integer.parseInt(args[2]);
                    if (seconds < 1 || seconds > 600) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException exception) {
                    say(sender, "§cДопускается 1..600 секунд.");
                    return true;
                }
                // Multiplying by 1000L keeps the result a long: 600 seconds becomes 600000 ms.
                plugin.guards().grace(target.getUniqueId(), seconds * 1000L);
                // The audit entry also records the chosen number of seconds.
                plugin.audit("manual-grace", Map.of("uuid", target.getUniqueId(),
                        "actor", sender.getName(), "seconds", seconds));
                say(sender, "§aНакопление риска для " + target.getName()
                        + " приостановлено на " + seconds
                        + " сек. Проверка невозможных скачков координат остаётся активна.");
            }
            // AuditCommands gets the full args array, "audit" still at index 0; its result is
            // ignored because onCommand returns true afterwards.
            case "audit" -> new AuditCommands(plugin).execute(sender, args);
            default -> say(sender, "§cНеизвестная команда. /iac help");
        }
        return true;
    }

    /**
     * Returns 0 for players with no risk state; otherwise the score of a new snapshot taken with
     * the current risk policy.
     */
    private double score(Player player) {
        RiskEngine.State state = plugin.risk().state(player.getUniqueId());
        return state == null ? 0
                : state.ledger().snapshot(Clock.now(), plugin.settings().risk()).score();
    }

    /**
     * The reply branch comes before the permission test; every other /icheck action requires
     * invizac.icheck.
     */
    private boolean check(CommandSender sender, String[] args) {
        // The checked player may answer without holding the moderator permission.
        if (args.length > 0 && word(args[0]).equals("reply")) {
            // Only a player can be under a check, so console senders are refused.
            if (!(sender instanceof Player player)) {
                say(sender, "§cТолько для проверяемого игрока.");
                return true;
            }
            // A null route means the sender is not currently under a check.
            ICheckService.Route route = plugin.checks().route(player.getUniqueId());
            if (route == null) {
                say(sender, "§7Ты сейчас не на проверке.");
                return true;
            }
            if (args.length < 2) {
                say(sender, "§c/icheck reply <сообщение>");
                return true;
            }
            plugin.checks().captureChat(player.getUniqueId(), route,
                    String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            return true;
        }
        if (!permit(sender, "invizac.icheck")) {
            return true;
        }
        if (args.length == 0) {
            say(sender, "§7/icheck <игрок> | stop <игрок> [passed|failed|cancelled] | "
                    + "msg <игрок> <текст> | list | extend <игрок> <мин> | take <игрок>");
            return true;
        }
        String action = word(args[0]);
        // Lists only the sessions for which owns(sender, s) holds; the same filter drives tab
        // completion.
        if (action.equals("list")) {
            List<ICheckService.Session> own = plugin.checks().sessions().stream()
                    .filter(s -> plugin.checks().owns(sender, s)).toList();
            if (own.isEmpty()) {
                say(sender, "§7Активных проверок нет.");
            }
            for (ICheckService.Session s : own) {
                say(sender, "§e" + s.targetName() + " §7— " + s.moderatorName()
                        + ", осталось " + s.secondsLeft() + " сек.");
            }
            return true;
        }
        // These four actions all take the target name in args[1] and go through the same lookup
        // and ownership check.
        if (List.of("stop", "msg", "extend", "take").contains(action)) {
            if (args.length < 2) {
                say(sender, "§cУкажи ник игрока.");
                return true;
            }
            // Matched case-insensitively against the name stored in the session rather than
            // against online players; the first match wins.
            ICheckService.Session session = plugin.checks().sessions().stream()
                    .filter(s -> s.targetName().equalsIgnoreCase(args[1]))
                    .findFirst().orElse(null);
            if (session == null) {
                say(sender, "§cЭтот игрок не на проверке.");
                return true;
            }
            // Ownership is checked before any action runs, so a session run by another moderator
            // cannot be messaged, stopped or extended here.
            if (!plugin.checks().owns(sender, session)) {
                say(sender,
                        "§cЭто проверка другого модератора. Нужно invizac.icheck.manage.");
                return true;
            }
            switch (action) {
                case "msg" -> {
                    if (args.length < 3) {
                        say(sender, "§c/icheck msg <игрок> <текст>");
                        return true;
                    }
                    // A false return from reply is shown as the player being offline.
                    if (!plugin.checks().reply(session, sender, String.join(" ",
                            Arrays.copyOfRange(args, 2, args.length)))) {
                        say(sender, "§cИгрок сейчас офлайн.");
                    }
                }
                case "stop" -> {
                    // Takes two or three arguments; without a result keyword the session stops as
                    // cancelled.
                    if (args.length > 3) {
                        say(sender,
                                "§c/icheck stop <игрок> [passed|failed|cancelled]");
                        return true;
                    }
                    String raw = args.length == 3 ? word(args[2]) : "cancelled";
                    // Maps the lowercased keyword to the reason text given to stop, so "PASSED"
                    // works; anything else yields null and is refused.
                    String reason = switch (raw) {
                        case "passed" -> "проверка пройдена";
                        case "failed" -> "проверка не пройдена";
                        case "cancelled" -> "отменена модератором";
                        default -> null;
                    };
                    if (reason == null) {
                        say(sender, "§cУкажи passed, failed или cancelled.");
                        return true;
                    }
                    plugin.checks().stop(session, reason, sender);
                }
                case "extend" -> {
                    if (args.length != 3) {
                        say(sender, "§c/icheck extend <игрок> <минуты>");
                        return true;
                    }
                    try {
                        // A non-integer is caught below. Whether the number is accepted is decided
                        // by extend, and a false return means it was rejected.
                        int minutes = Integer.parseInt(args[2]);
                        if (!plugin.checks().extend(session, minutes)) {
                            say(sender, "§cНельзя продлить: проверь число минут "
                                    + "и максимальную длительность.");
                        } else {
                            say(sender, "§aПроверка продлена.");
                        }
                    } catch (NumberFormatException exception) {
                        say(sender, "§cУкажи целое число минут.");
                    }
                }
                case "take" -> {
                    // Taking over needs invizac.icheck.manage in addition to passing the owns
                    // check above.
                    if (!permit(sender, "invizac.icheck.manage")) {
                        return true;
                    }
                    // The new owner must be an in-game player for whom isFrozen is false.
                    if (!(sender instanceof Player player)
                            || plugin.checks().isFrozen(player.getUniqueId())) {
                        say(sender, "§cНужен доступный модератор в игре.");
                        return true;
                    }
                    // Taking over is refused once the moderator's own limit is reached,
                    // unless the session is already theirs.
                    long mine = plugin.checks().sessions().stream()
                            .filter(s -> s.moderator().equals(player.getUniqueId())).count();
                    // With a limit of 3, a moderator already running 3 sessions is refused another
                    // moderator's session but may re-take one of their own.
                    if (mine >= plugin.settings().maxPerModerator()
                            && !session.moderator().equals(player.getUniqueId())) {
                        say(sender, "§cДостигнут лимит проверок.");
                        return true;
                    }
                    plugin.checks().take(session, player);
                    say(sender, "§aПроверка передана тебе.");
                }
                // Empty default; action is always one of the four names tested above.
                default -> {
                }
            }
            return true;
        }
        String name;
        // Bare "/icheck <name>" starts a check, but names equal to list, stop, msg, extend, take
        // or reply reach those branches first, so "start <name>" is the form that works for any
        // name.
        if (action.equals("start")) {
            if (args.length != 2) {
                say(sender, "§c/icheck start <игрок>");
                return true;
            }
            name = args[1];
        } else {
            if (args.length != 1) {
                say(sender, "§c/icheck <игрок>");
                return true;
            }
            name = args[0];
        }
        // The sender must be an in-game player, who becomes the session's moderator.
        if (!(sender instanceof Player staff)) {
            say(sender, "§cВызывать должен модератор в игре, чтобы получать приватный чат.");
            return true;
        }
        Player target = player(sender, name);
        if (target == null) {
            return true;
        }
        // start returns null on success, otherwise a message describing why the check was not
        // started.
        String problem = plugin.checks().start(staff, target);
        if (problem != null) {
            say(sender, "§c" + problem);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias,
                                      String[] args) {
        // Same test by command name as onCommand, so aliases complete alike.
        boolean icheck = command.getName().equalsIgnoreCase("icheck");
        List<String> out = new ArrayList<>();
        // /iac always enters this branch and /icheck only with invizac.icheck; a sender without
        // that permission can still get "reply" below.
        if (!icheck || sender.hasPermission("invizac.icheck")) {
            if (icheck) {
                if (args.length == 1) {
                    // First-argument suggestions combine the action words with online names, since
                    // a bare name also starts a check; "take" appears only for managers.
                    out.addAll(List.of("start", "stop", "msg", "list", "extend"));
                    if (sender.hasPermission("invizac.icheck.manage")) {
                        out.add("take");
                    }
                    Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
                }
                if (args.length == 2 && word(args[0]).equals("start")) {
                    Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
                }
                if (args.length == 2
                        && List.of("stop", "msg", "extend", "take").contains(word(args[0]))) {
                    // The target name is completed only from sessions the sender owns, the same
                    // set that list prints.
                    plugin.checks().sessions().stream()
                            .filter(s -> plugin.checks().owns(sender, s))
                            .forEach(s -> out.add(s.targetName()));
                }
                if (args.length == 3 && word(args[0]).equals("stop")) {
                    out.addAll(List.of("passed", "failed", "cancelled"));
                }
            } else {
                // Each /iac subcommand is offered only with the permission its branch checks,
                // except audit, which is offered with invizac.audit.
                if (args.length == 1) {
                    if (sender.hasPermission("invizac.info")) {
                        out.addAll(List.of("help", "status", "info", "suspects"));
                    }
                    if (sender.hasPermission("invizac.alerts")) {
                        out.add("alerts");
                    }
                    if (sender.hasPermission("invizac.reload")) {
                        out.add("reload");
                    }
                    if (sender.hasPermission("invizac.admin")) {
                        out.addAll(List.of("reset", "grace"));
                    }
                    if (sender.hasPermission("invizac.audit")) {
                        out.add("audit");
                    }
                }
                // Audit completion depends on position: subcommands at the second argument, player
                // names at the third for start, stop and mark, and mark labels at the fourth.
                if (sender.hasPermission("invizac.audit")
                        && args.length > 1 && word(args[0]).equals("audit")) {
                    if (args.length == 2) {
                        out.addAll(List.of("status", "start", "stop", "mark", "export"));
                    }
                    if (args.length == 3
                            && List.of("start", "stop", "mark").contains(word(args[1]))) {
                        Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
                    }
                    if (args.length == 4 && word(args[1]).equals("mark")) {
                        out.addAll(List.of("clean", "meteor-reach", "meteor-killaura",
                                "clicktp", "fly", "lag"));
                    }
                }
                if (args.length == 2 && word(args[0]).equals("alerts")
                        && sender.hasPermission("invizac.alerts")) {
                    out.addAll(List.of("on", "off"));
                }
                // Player names are offered for info, reset and grace only when the sender holds
                // the permission that subcommand needs.
                if (args.length == 2
                        && ((word(args[0]).equals("info")
                        && sender.hasPermission("invizac.info"))
                        || (List.of("reset", "grace").contains(word(args[0]))
                        && sender.hasPermission("invizac.admin")))) {
                    Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getName()));
                }
            }
        } else if (sender instanceof Player player
                && plugin.checks().isFrozen(player.getUniqueId()) && args.length == 1) {
            // A frozen player without moderator rights is only offered "reply".
            out.add("reply");
        }
        // The last argument, lowercased, is the prefix to match, and an empty args array matches
        // everything. Typing "St" after /icheck keeps "start" and "stop"; the result is sorted in
        // natural String order.
        String wanted = args.length == 0 ? "" : word(args[args.length - 1]);
        return out.stream().filter(value -> word(value).startsWith(wanted))
                .sorted().toList();
    }
}
