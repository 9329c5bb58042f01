/*
 * Runs moderator-led checks in which a target player is frozen and their chat is routed privately
 * to one moderator. start creates a Session and a Route together, and from then on isFrozen
 * reports true for that player. pulse, deliver, quit, join and shutdown all end sessions through
 * stop, which removes both entries and grants a short protection window. captureChat uses only the
 * concurrent maps and hands delivery to a scheduler task, where the live session is checked again.
 * The sessions and protection maps are plain maps and are read directly by the other methods.
 */
package dev.cydavo.ac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/** Server-owned identity-check lifecycle. Routing of the target's chat is server-side. */
public final class ICheckService {
    private final AcContext plugin;
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Maps a released player to the epoch millis at which their protection ends; pulse drops
     * entries whose time has passed.
     */
    private final Map<UUID, Long> protection = new HashMap<>();
    /**
     * A player counts as frozen exactly while an entry exists here, so this map must be updated
     * alongside sessions.
     */
    private final ConcurrentHashMap<UUID, Route> routes = new ConcurrentHashMap<>();
    /**
     * Holds the time of each target's last chat message, which captureChat uses for its 200 ms
     * throttle.
     */
    private final ConcurrentHashMap<UUID, Long> lastChat = new ConcurrentHashMap<>();

    /**
     * Snapshot of a session's token and moderator. deliver compares the token so that chat queued
     * during an ended session is not attached to a newer one.
     */
    public record Route(UUID token, UUID moderator, String targetName) {}

    public static final class Session {
        /**
         * The token is fresh for each Session, so a later check on the same player never matches
         * an old Route.
         */
        final UUID token = UUID.randomUUID();
        final UUID target;
        UUID moderator;
        final String targetName;
        String moderatorName;
        Location anchor;
        final long created;
        /**
         * Hard cap that extend may not pass, fixed when the session is created.
         */
        final long maximumDeadline;
        long deadline;
        long lastReminder;

        Session(Player target, Player moderator, long now, Settings settings) {
            this.target = target.getUniqueId();
            this.moderator = moderator.getUniqueId();
            this.targetName = target.getName();
            this.moderatorName = moderator.getName();
            this.anchor = target.getLocation().clone();
            this.created = now;
            // For example, with timeoutSeconds 120 and maxCheckMinutes 10, deadline is now+120000
            // ms and maximumDeadline is now+600000 ms.
            this.deadline = now + settings.timeoutSeconds() * 1000L;
            this.maximumDeadline = now + settings.maxCheckMinutes() * 60_000L;
            this.lastReminder = now;
        }
        public UUID target() { return target; }
        public UUID moderator() { return moderator; }
        public String targetName() { return targetName; }
        public String moderatorName() { return moderatorName; }
        /**
         * Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2. A deadline 2000 ms
         * in the past gives -1, which is clamped to 0.
         */
        public long secondsLeft() { return Math.max(0L, (deadline - Clock.now() + 999L) / 1000L); }
    }

    public ICheckService(AcContext plugin) { this.plugin = plugin; }

    public boolean isFrozen(UUID uuid) { return routes.containsKey(uuid); }
    /**
     * Also true during the post-release window that stop sets, which is five seconds.
     */
    public boolean isProtected(UUID uuid) { return isFrozen(uuid) || Clock.now() < protection.getOrDefault(uuid, 0L); }
    public Session session(UUID target) { return sessions.get(target); }
    public List<Session> sessions() { return List.copyOf(sessions.values()); }
    public Route route(UUID target) { return routes.get(target); }

    /**
     * Any holder of the manage permission qualifies, as does the session's current moderator.
     */
    public boolean owns(CommandSender sender, Session session) {
        return sender.hasPermission("invizac.icheck.manage")
                || sender instanceof Player player && player.getUniqueId().equals(session.moderator);
    }

    /** Returns null on success or a short denial reason. */
    public String start(Player moderator, Player target) {
        // Refusals are checked in order, and the first match is returned as the player-facing
        // reason.
        if (moderator.equals(target)) return "Нельзя вызвать себя на проверку.";
        if (isFrozen(moderator.getUniqueId())) return "Во время собственной проверки нельзя вызывать других.";
        if (isFrozen(target.getUniqueId())) return "Этот игрок уже на проверке.";
        if (target.hasPermission("invizac.icheck.exempt") || target.hasPermission("invizac.bypass"))
            return "Этот игрок защищён правом invizac.icheck.exempt / bypass.";
        // Refuses a target who is currently moderating someone else, which keeps moderators from
        // being frozen mid-check.
        if (sessions.values().stream().anyMatch(session -> session.moderator.equals(target.getUniqueId())))
            return "Игрок сейчас проводит проверку; сначала заверши или передай её.";
        long moderatorCount = sessions.values().stream().filter(session -> session.moderator.equals(moderator.getUniqueId())).count();
        // For example, with maxPerModerator 2, a moderator who already runs two sessions is
        // refused.
        if (moderatorCount >= plugin.settings().maxPerModerator()) return "Достигнут лимит одновременно проводимых проверок.";

        // Closes the inventory and dismounts the target before the freeze takes effect.
        target.closeInventory();
        if (target.isInsideVehicle()) target.leaveVehicle();
        Session session = new Session(target, moderator, Clock.now(), plugin.settings());
        sessions.put(session.target, session);
        // The session and route are added together so that isFrozen and session lookups agree.
        routes.put(session.target, new Route(session.token, session.moderator, session.targetName));
        protect(target);
        // Gives the guards a teleport grace for the target, using the configured milliseconds.
        plugin.guards().grace(session.target, plugin.settings().safety().teleportGraceMs());
        plugin.guards().refresh(target, Clock.now());
        target.sendMessage("§8[§bCydavoAC§8] §r" + Text.color(plugin.settings().summonMessage()
                .replace("{moderator}", session.moderatorName)
                .replace("{seconds}", Long.toString(session.secondsLeft()))));
        moderator.sendMessage("§8[§bCydavoAC§8] §r§a" + session.targetName + " заморожен. Его чат будет приватным. Ответ: /icheck msg "
                + session.targetName + " <текст>");
        plugin.audit("icheck-start", Map.of("uuid", session.target, "player", session.targetName,
                "moderator", session.moderator, "timeoutSeconds", session.secondsLeft()));
        return null;
    }

    public void stop(Session session, String reason, CommandSender actor) {
        // Returns early if the session was already removed, so repeated stops send no duplicate
        // messages or audits.
        if (sessions.remove(session.target) == null) return;
        routes.remove(session.target);
        lastChat.remove(session.target);
        // Keeps the released player protected for five seconds after routing ends.
        protection.put(session.target, Clock.now() + 5_000L);
        Player target = Bukkit.getPlayer(session.target);
        if (target != null) {
            protect(target);
            target.sendMessage("§8[§bCydavoAC§8] §r" + Text.color(plugin.settings().releaseMessage().replace("{reason}", Text.plain(reason, 100))));
            // Uses the configured recovery grace for release, rather than the teleport grace used
            // at start.
            plugin.guards().grace(session.target, plugin.settings().safety().recoveryMs());
            plugin.guards().refresh(target, Clock.now());
        }
        Player moderator = Bukkit.getPlayer(session.moderator);
        if (moderator != null) moderator.sendMessage("§8[§bCydavoAC§8] §r§7Проверка " + session.targetName
                + " завершена: " + reason + ". Наказание автоматически не назначено.");
        plugin.audit("icheck-stop", Map.of("uuid", session.target, "player", session.targetName,
                "moderator", session.moderator, "actor", actor == null ? "system" : actor.getName(), "reason", reason));
    }

    /**
     * Reuses the same token in the new Route so that chat already queued for delivery still
     * reaches the session, now sent to the new moderator.
     */
    public void take(Session session, Player newModerator) {
        Player old = Bukkit.getPlayer(session.moderator);
        if (old != null) old.sendMessage("§8[§bCydavoAC§8] §r§7Проверку " + session.targetName
                + " принял " + newModerator.getName() + ".");
        session.moderator = newModerator.getUniqueId();
        session.moderatorName = newModerator.getName();
        routes.put(session.target, new Route(session.token, session.moderator, session.targetName));
        Player target = Bukkit.getPlayer(session.target);
        if (target != null) target.sendMessage("§8[§bCydavoAC§8] §r§7Твой модератор теперь "
                + session.moderatorName + ". Чат по-прежнему приватный.");
        plugin.audit("icheck-transfer", Map.of("uuid", session.target, "moderator", session.moderator));
    }

    public boolean extend(Session session, int minutes) {
        // For example, a deadline of now+60 s with minutes 5 becomes now+360 s. This is accepted
        // if the maximumDeadline is now+600 s, while minutes 10 would exceed it and return false.
        long newDeadline = session.deadline + minutes * 60_000L;
        if (minutes < 1 || newDeadline > session.maximumDeadline) return false;
        session.deadline = newDeadline;
        Player target = Bukkit.getPlayer(session.target);
        if (target != null) target.sendMessage("§8[§bCydavoAC§8] §r§7Проверка продлена. Осталось "
                + session.secondsLeft() + " сек.");
        plugin.audit("icheck-extend", Map.of("uuid", session.target, "secondsLeft", session.secondsLeft()));
        return true;
    }

    public void captureChat(UUID target, Route route, String raw) {
        long now = Clock.now();
        // The timestamp is stored even for dropped messages. With messages at 0, 150 and 300 ms,
        // both the second and the third are dropped because each is under 200 ms after the
        // previous one.
        Long last = lastChat.put(target, now);
        if (last != null && now - last < 200L) return;
        String text = Text.plain(raw, 256);
        // Passes the Route captured here, so that deliver can detect a session that ended or
        // changed before the task ran.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> deliver(target, route, text));
    }

    private void deliver(UUID targetId, Route route, String text) {
        Player target = Bukkit.getPlayer(targetId);
        Session session = sessions.get(targetId);
        // If the session is gone or has a different token, the target is told their message was
        // not published.
        if (session == null || !session.token.equals(route.token())) {
            if (target != null) target.sendMessage("§8[§bCydavoAC§8] §r§7Сообщение не было опубликовано: проверка уже завершилась.");
            return;
        }
        Player moderator = Bukkit.getPlayer(session.moderator);
        // An absent or unauthorised moderator ends the check instead of dropping the message
        // silently.
        if (moderator == null || !moderator.hasPermission("invizac.icheck")) {
            stop(session, "модератор недоступен", null);
            return;
        }
        moderator.sendMessage("§8[§bCydavoAC§8] §r§d[Проверка] §f" + session.targetName + " §7→ §f" + text);
        // Echoes the message back to the target, so they see what the moderator received.
        if (target != null) target.sendMessage("§8[§bCydavoAC§8] §r§7Модератору " + session.moderatorName + ": §f" + text);
    }

    /** Delivers a private moderator reply without making target chat public. */
    public boolean reply(Session session, CommandSender sender, String raw) {
        // Returns false only when the target is offline. The sender's name is shown as is.
        Player target = Bukkit.getPlayer(session.target);
        if (target == null) return false;
        String text = Text.plain(raw, 256);
        target.sendMessage("§8[§bCydavoAC§8] §r§d[Проверка] §f" + sender.getName() + " §7→ §f" + text);
        sender.sendMessage("§8[§bCydavoAC§8] §r§7Для " + session.targetName + ": §f" + text);
        return true;
    }

    public void pulse(long now) {
        // Drops expired protection entries so the map does not grow.
        protection.entrySet().removeIf(entry -> now >= entry.getValue());
        // Iterates over a copy because stop removes entries from sessions during the loop.
        for (Session session : new ArrayList<>(sessions.values())) {
            Player moderator = Bukkit.getPlayer(session.moderator);
            if (moderator == null || !moderator.hasPermission("invizac.icheck")) {
                stop(session, "модератор вышел или потерял доступ", null);
                continue;
            }
            if (now >= session.deadline) {
                stop(session, "истекло время", null);
                continue;
            }
            Player target = Bukkit.getPlayer(session.target);
            // An offline target does not end the session; it still runs until the deadline or
            // until the moderator leaves.
            if (target == null) continue;
            protect(target);
            // Sends a reminder once per reminderSeconds interval, measured from lastReminder,
            // which is set at start.
            if (now - session.lastReminder >= plugin.settings().reminderSeconds() * 1000L) {
                session.lastReminder = now;
                target.sendMessage("§8[§bCydavoAC§8] §r§eТы на проверке. Напиши Discord в чат; его увидит "
                        + session.moderatorName + ". Осталось " + session.secondsLeft() + " сек.");
            }
        }
    }

    /**
     * A target disconnect is only reported and audited, and their session stays open for rejoin. A
     * moderator disconnect, by contrast, stops every session they run.
     */
    public void quit(Player player) {
        Session targetSession = sessions.get(player.getUniqueId());
        if (targetSession != null) {
            Player moderator = Bukkit.getPlayer(targetSession.moderator);
            if (moderator != null) moderator.sendMessage("§8[§bCydavoAC§8] §r§e" + targetSession.targetName
                    + " отключился во время проверки. Возможен обрыв связи; автоматического наказания нет.");
            plugin.audit("icheck-disconnect", Map.of("uuid", player.getUniqueId(),
                    "moderator", targetSession.moderator));
        }
        for (Session session : new ArrayList<>(sessions.values()))
            if (session.moderator.equals(player.getUniqueId())) stop(session, "модератор вышел", null);
    }

    public void join(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        // The session ends on rejoin if it has already expired or if its moderator is offline.
        if (Clock.now() >= session.deadline || Bukkit.getPlayer(session.moderator) == null) {
            stop(session, "проверка истекла", null);
            return;
        }
        // Re-captures the anchor at the rejoin location.
        session.anchor = player.getLocation().clone();
        protect(player);
        player.sendMessage("§8[§bCydavoAC§8] §r§eПроверка продолжается. Напиши Discord в чат модератору "
                + session.moderatorName + ".");
    }

    public void shutdown() {
        for (Session session : new ArrayList<>(sessions.values())) stop(session, "перезапуск плагина", null);
        // Clears any routes left after every session has been stopped.
        routes.clear();
    }

    /**
     * Zeroes velocity, fall distance and fire ticks, so a frozen or just-released player takes no
     * motion or fall damage from that moment.
     */
    private static void protect(Player player) {
        player.setVelocity(new Vector());
        player.setFallDistance(0f);
        player.setFireTicks(0);
    }
}
