// Stand-in server program for CydavoAC: plays the Paper server's part from console lines (see README).
// Not Paper: one flat world, the plugin from plugin.yml, a scheduler at 20 ticks a second on this thread.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Map<String, String> permissionDefaults = new HashMap<>();
    private static final Map<String, PluginCommand> commands = new HashMap<>();
    private static final Map<Player, Block> digging = new HashMap<>();
    private static JavaPlugin plugin;
    private static long nextTick, waited;

    private StandInServer() {}

    public static void main(String[] args) {
        run(new InputStreamReader(System.in, StandardCharsets.UTF_8), new File("."));
    }

    /** Starts the server in root, plays the console lines, and shuts it down at `stop` or the end of input. */
    public static void run(Reader input, File root) {
        BlockingQueue<List<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(input)) {
                for (String line; (line = in.readLine()) != null; ) lines.add(List.of(line));
            } catch (IOException exception) { System.err.println("console: " + exception); }
            lines.add(List.of());
        }, "console-reader");
        reader.setDaemon(true);
        start(root);
        reader.start();
        try {
            while (true) {
                List<String> line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (line == null) { tick(); continue; }
                if (line.isEmpty() || !line(line.get(0))) break;
            }
        } catch (InterruptedException exception) { Thread.currentThread().interrupt(); }
        stop();
    }

    @SuppressWarnings("unchecked")
    private static void start(File root) {
        Bukkit.reset(); permissionDefaults.clear(); commands.clear(); digging.clear();
        Map<String, Object> yml;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the classpath");
            yml = new Yaml().load(in);
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
        String name = String.valueOf(yml.get("name"));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
            .forEach((permission, body) -> permissionDefaults.put(permission, String.valueOf(body.get("default"))));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((command, body) -> {
            var pluginCommand = new PluginCommand(command, (List<String>) body.getOrDefault("aliases", List.of()));
            commands.put(command, pluginCommand);
            pluginCommand.getAliases().forEach(alias -> commands.put(alias, pluginCommand));
        });
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
        var description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        commands.values().forEach(command -> own.put(command.getName(), command));
        plugin.init(description, new File(root, "plugins/" + name), own);
        FloodgateApi.install(Boolean.getBoolean("standin.floodgate") ? new FloodgateApi() : null);
        if (FloodgateApi.getInstance() != null) { // a stand-in floodgate plugin, enabled before the plugin (softdepend)
            JavaPlugin floodgate = new JavaPlugin() {};
            floodgate.init(new PluginDescriptionFile("floodgate", "stand-in", "standin"), new File(root, "plugins/floodgate"), Map.of());
            Bukkit.getPluginManager().add(floodgate);
            floodgate.setEnabled(true);
        }
        Bukkit.getPluginManager().add(plugin);
        plugin.onLoad();
        plugin.setEnabled(true);
        nextTick = System.nanoTime() + TICK_NANOS;
    }

    private static void stop() {
        Bukkit.getPluginManager().disablePlugin(plugin);
        System.out.println("stopped");
    }

    private static void tick() {
        nextTick += TICK_NANOS;
        Bukkit.getScheduler().tick();
    }

    /** Plays one console line; false at `stop`. */
    static boolean line(String raw) {
        String text = raw.contains("#") ? raw.substring(0, raw.indexOf('#')) : raw;
        String[] w = text.trim().split("\\s+");
        if (w[0].isEmpty()) return true;
        try {
            switch (w[0]) {
                case "stop" -> { return false; }
                case "tick" -> {
                    for (int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; n > 0; n--) {
                        long wait = nextTick - System.nanoTime();
                        if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                        tick();
                    }
                }
                case "wait" -> { // real time passes, ticks keep running on time; a client's own clock: counted from the last
                    long now = System.nanoTime(), ms = Long.parseLong(w[1]) * 1_000_000L; // wait's end unless that is over ms ago
                    long until = waited = (waited + ms > now ? waited : now) + ms;
                    for (; (now = System.nanoTime()) < until; ) {
                        if (nextTick <= now) { tick(); continue; }
                        java.util.concurrent.locks.LockSupport.parkNanos(Math.min(nextTick, until) - now);
                    }
                }
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"), w.length > 2 && w[w.length - 1].equals("bedrock"));
                case "quit" -> player(w[1]).quit();
                case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
                case "cmd" -> command(sender(w[1]), rest(text, 2));
                case "complete" -> complete(sender(w[1]), text.stripLeading().split("\\s+", 3)[2]); // keeps a trailing space: "iac " asks for the next word
                case "chat" -> chat(player(w[1]), rest(text, 2));
                case "block" -> Bukkit.world().type(i(w[1]), i(w[2]), i(w[3]), material(w[4]));
                case "move" -> Network.move(player(w[1]), d(w[2]), d(w[3]), d(w[4]), f(w[5]), f(w[6]), Boolean.parseBoolean(w[7]));
                case "look" -> Network.look(player(w[1]), f(w[2]), f(w[3]), Boolean.parseBoolean(w[4]));
                case "swing" -> Network.swing(player(w[1]));
                case "attack" -> attack(player(w[1]), w[2]);
                case "dig" -> dig(player(w[1]), w[2], i(w[3]), i(w[4]), i(w[5]));
                case "place" -> place(player(w[1]), Bukkit.world().getBlockAt(i(w[2]), i(w[3]), i(w[4])), material(w[5]));
                case "hold" -> player(w[1]).getInventory().setItemInMainHand(new ItemStack(material(w[2])));
                case "use" -> use(player(w[1]));
                case "consume" -> consume(player(w[1]));
                case "velocity" -> velocity(player(w[1]), new Vector(d(w[2]), d(w[3]), d(w[4])));
                case "teleport" -> { Player p = player(w[1]);
                    p.teleport(new Location(p.getWorld(), d(w[2]), d(w[3]), d(w[4]), p.getLocation().getYaw(), p.getLocation().getPitch())); }
                case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "mount" -> mount(player(w[1]));
                case "ping" -> player(w[1]).setPing(i(w[2]));
                case "sprint" -> player(w[1]).setSprinting(Boolean.parseBoolean(w[2]));
                case "vmove" -> Network.vehicleMove(player(w[1]), d(w[2]), d(w[3]), d(w[4]), f(w[5]), f(w[6]));
                default -> System.out.println("unknown console line: " + raw);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt(); return false;
        } catch (RuntimeException exception) {
            System.out.println("console line failed: " + raw + ": " + exception);
        }
        // Tasks queued with no delay during this line run now, before any tick; Bukkit runs them
        // on the next server tick at the earliest.
        Bukkit.getScheduler().runPending();
        return true;
    }

    private static void join(String name, boolean op, boolean bedrock) {
        if (Bukkit.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is online");
        if (bedrock && FloodgateApi.getInstance() == null) throw new IllegalStateException("bedrock needs -Dstandin.floodgate=true");
        Player player = new Player(name, op, new Location(Bukkit.world(), 0.5, 64, 0.5, 0f, 0f));
        if (FloodgateApi.getInstance() != null) FloodgateApi.getInstance().connect(player.getUniqueId(), bedrock);
        Bukkit.addPlayer(player);
        Bukkit.world().add(player);
        Network.connect(player);
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private static void command(CommandSender sender, String line) {
        if (sender instanceof Player player) {
            var event = new PlayerCommandPreprocessEvent(player, "/" + line);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
        }
        // Splits the line as typed: the stub event has no setMessage, so a listener cannot rewrite
        // the command the way Bukkit's PlayerCommandPreprocessEvent allows.
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // No check of the command's permission, and the value onCommand returns is ignored; Bukkit
        // tests the permission first and sends the usage text when onCommand returns false.
        if (command == null || command.getExecutor() == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return; }
        command.getExecutor().onCommand(sender, command, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    private static void complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // With no tab completer the answer is empty; Bukkit falls back to the names of online
        // players.
        List<String> options = command == null || command.getTabCompleter() == null ? List.of()
            : command.getTabCompleter().onTabComplete(sender, command, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
        System.out.println("complete " + sender.getName() + ": " + String.join(" ", options == null ? List.of() : options));
    }

    private static void chat(Player player, String message) {
        // Fired on this thread, with the recipients copied from the online players; Paper fires
        // this event off the main thread for chat from clients, and its listeners can change the
        // message and format, which this stub event cannot.
        var event = new AsyncPlayerChatEvent(player, message, new LinkedHashSet<>(Bukkit.getOnlinePlayers()));
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        for (Player recipient : event.getRecipients()) recipient.sendMessage("<" + player.getName() + "> " + message);
        System.out.println("chat <" + player.getName() + "> " + message);
    }

    private static void attack(Player attacker, String victim) {
        Player named = Bukkit.getPlayerExact(victim);
        int id = named != null ? named.getEntityId() : Integer.parseInt(victim);
        if (!Network.attack(attacker, id)) return;
        Entity target = Bukkit.world().getEntities().stream().filter(e -> e.getEntityId() == id).findFirst().orElse(null);
        if (target instanceof LivingEntity living && living != attacker)
            living.damage(new EntityDamageByEntityEvent(attacker, living, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
    }

    private static void dig(Player player, String action, int x, int y, int z) {
        Block block = Bukkit.world().getBlockAt(x, y, z);
        if (!Network.dig(player, action, x, y, z)) return;
        switch (action) {
            case "start" -> { // a left click on the block first, as on a server: cancelled, no digging follows
                ItemStack item = player.getInventory().getItemInMainHand();
                var click = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, item.getType().isAir() ? null : item, block);
                Bukkit.getPluginManager().callEvent(click);
                var damage = new BlockDamageEvent(player, block);
                if (!click.isCancelled()) Bukkit.getPluginManager().callEvent(damage);
                if (click.isCancelled() || damage.isCancelled()) digging.remove(player); else digging.put(player, block);
            }
            case "cancel" -> digging.remove(player);
            case "finish" -> { // only the block whose digging the server accepted breaks
                if (!block.equals(digging.remove(player))) return;
                var event = new BlockBreakEvent(block, player);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled()) { block.setType(Material.AIR); System.out.println("break " + player.getName() + " " + x + " " + y + " " + z); }
            }
            default -> { }
        }
    }

    private static void place(Player player, Block block, Material material) {
        Material before = block.getType();
        // The block below always counts as the one placed against; in Bukkit it is the block the
        // player clicked, on any face.
        Block against = block.getWorld().getBlockAt(block.getX(), block.getY() - 1, block.getZ());
        block.setType(material);
        var event = new BlockPlaceEvent(block, against, player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) block.setType(before);
        else System.out.println("place " + player.getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ() + " " + material);
    }

    private static void use(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        var event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item.getType().isAir() ? null : item, null);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled() && item.getType().isEdible()) player.setItemInUse(item);
    }

    private static void consume(Player player) {
        // Falls back to the main-hand item, even air, when nothing is in use, so the event fires
        // for an item whose use never started; Paper fires it only when an item's use finishes.
        ItemStack item = player.getItemInUse() != null ? player.getItemInUse() : player.getInventory().getItemInMainHand();
        var event = new PlayerItemConsumeEvent(player, item);
        Bukkit.getPluginManager().callEvent(event);
        player.setItemInUse(null);
        if (!event.isCancelled()) System.out.println("consume " + player.getName() + " " + item.getType());
    }

    private static void velocity(Player player, Vector velocity) {
        var event = new PlayerVelocityEvent(player, velocity);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        player.setVelocity(event.getVelocity());
        Network.velocity(player, player, event.getVelocity());
    }

    private static void mount(Player player) {
        Boat boat = new Boat(player.getLocation());
        Bukkit.world().add(boat);
        boat.addPassenger(player);
        System.out.println("mount " + player.getName() + " boat " + boat.getEntityId());
    }

    /** A client movement that no listener cancelled: PlayerMoveEvent, then the move, fall distance and fall damage. */
    static void applyMove(Player player, Location to, boolean onGround) {
        Location from = player.getLocation();
        var event = new PlayerMoveEvent(player, from, to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) { player.teleport(from); return; }
        if (!event.getTo().equals(to)) { player.place(event.getTo()); teleported(player); return; } // setTo: a position packet, no PlayerTeleportEvent
        player.place(to);
        float fall = player.getFallDistance() + (float) Math.max(0.0, from.getY() - to.getY());
        if (to.getY() > from.getY()) fall = 0f;
        player.setFallDistance(fall);
        if (!onGround) return;
        player.setFallDistance(0f);
        if (fall > 3f) player.damage(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, Math.ceil(fall - 3f)));
    }

    /** plugin.yml's default for a permission: op, true or false; an unknown one is op's. */
    public static boolean permitted(String permission, boolean op) {
        // A declared permission without a default reads as "null" here and is denied to everyone,
        // and spellings such as "!op" or "isop" match nothing; Bukkit treats a missing default as
        // op and accepts those spellings.
        String value = permissionDefaults.getOrDefault(permission, "op");
        return value.equals("true") || (value.equals("op") && op) || (value.equals("not op") && !op);
    }

    public static void teleported(Player player) { player.setFallDistance(0f); Network.positionAndLook(player); }

    /**
     * Only online players get the message; Bukkit's broadcastMessage also reaches the console.
     */
    public static void broadcast(String message) { Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(message)); }

    private static CommandSender sender(String name) { return name.equals("console") ? Bukkit.getConsoleSender() : player(name); }
    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }
    private static String rest(String line, int words) { return line.trim().split("\\s+", words + 1).length > words ? line.trim().split("\\s+", words + 1)[words] : ""; }
    private static Material material(String name) { return Material.valueOf(name.toUpperCase(Locale.ROOT)); }
    private static int i(String value) { return Integer.parseInt(value); }
    private static double d(String value) { return Double.parseDouble(value); }
    private static float f(String value) { return Float.parseFloat(value); }
}
