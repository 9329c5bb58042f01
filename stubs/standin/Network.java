// Stand-in client connections for the CydavoAC stand-in server: console lines become client packets through the
// PacketEvents stand-in's listeners, and the server's own packets pass its send listeners.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import dev.cydavo.ac.libs.pe.api.packetevents.PacketEvents;
import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketSendEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketTypeCommon;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.ClientVersion;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.DiggingAction;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.User;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3i;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

final class Network {
    private static final Map<UUID, User> users = new HashMap<>();
    /**
     * Counters shared by every player, whereas a server numbers teleports, and each client its dig
     * sequences, per connection.
     */
    private static final AtomicInteger teleportIds = new AtomicInteger();
    private static final AtomicInteger sequences = new AtomicInteger();

    private Network() {}

    /**
     * Every user reports the same client version, where PacketEvents takes each user's version
     * from its handshake.
     */
    static void connect(Player player) { users.put(player.getUniqueId(), new User(player.getUniqueId(), ClientVersion.V_1_21_4)); }

    /** Hands a client packet to the receive listeners; the fields after them, or null when one cancelled it. */
    private static Map<String, Object> receive(Player player, PacketTypeCommon type, Map<String, Object> fields) {
        var event = new PacketReceiveEvent(player, users.get(player.getUniqueId()), type, fields);
        PacketEvents.getAPI().getEventManager().receive(event);
        return event.isCancelled() ? null : event.fields();
    }

    private static boolean send(Player player, PacketTypeCommon type, Map<String, Object> fields) {
        var event = new PacketSendEvent(player, users.get(player.getUniqueId()), type, fields);
        PacketEvents.getAPI().getEventManager().send(event);
        return !event.isCancelled();
    }

    static void move(Player player, double x, double y, double z, float yaw, float pitch, boolean onGround) {
        var fields = receive(player, PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION,
            Map.of("x", x, "y", y, "z", z, "yaw", yaw, "pitch", pitch, "onGround", onGround));
        // Only onGround is read back, so a listener's change to the position or rotation fields
        // has no effect, unlike a packet rewritten through PacketEvents.
        if (fields != null) StandInServer.applyMove(player, new Location(player.getWorld(), x, y, z, yaw, pitch), (Boolean) fields.get("onGround"));
    }

    static void look(Player player, float yaw, float pitch, boolean onGround) {
        var fields = receive(player, PacketType.Play.Client.PLAYER_ROTATION, Map.of("yaw", yaw, "pitch", pitch, "onGround", onGround));
        Location at = player.getLocation();
        if (fields != null) StandInServer.applyMove(player, new Location(player.getWorld(), at.getX(), at.getY(), at.getZ(), yaw, pitch), (Boolean) fields.get("onGround"));
    }

    static void vehicleMove(Player player, double x, double y, double z, float yaw, float pitch) {
        if (!(player.getVehicle() instanceof Boat boat)) throw new IllegalStateException(player.getName() + " is not in a boat");
        if (receive(player, PacketType.Play.Client.VEHICLE_MOVE, Map.of("x", x, "y", y, "z", z, "yaw", yaw, "pitch", pitch)) == null) return;
        Location to = new Location(player.getWorld(), x, y, z, yaw, pitch);
        boat.place(to); player.place(to);
    }

    static void swing(Player player) { receive(player, PacketType.Play.Client.ANIMATION, Map.of()); }

    static boolean attack(Player player, int entityId) {
        return receive(player, PacketType.Play.Client.INTERACT_ENTITY,
            Map.of("entityId", entityId, "action", WrapperPlayClientInteractEntity.InteractAction.ATTACK)) != null;
    }

    static boolean dig(Player player, String action, int x, int y, int z) {
        DiggingAction digging = switch (action) {
            case "start" -> DiggingAction.START_DIGGING;
            case "cancel" -> DiggingAction.CANCELLED_DIGGING;
            case "finish" -> DiggingAction.FINISHED_DIGGING;
            default -> throw new IllegalArgumentException("dig start|cancel|finish");
        };
        return receive(player, PacketType.Play.Client.PLAYER_DIGGING, Map.of("action", digging,
            "blockPosition", new Vector3i(x, y, z), "sequence", sequences.incrementAndGet())) != null;
    }

    /** The server moved the player: PLAYER_POSITION_AND_LOOK, which the client confirms at once. */
    static void positionAndLook(Player player) {
        Location at = player.getLocation();
        int id = teleportIds.incrementAndGet();
        if (!send(player, PacketType.Play.Server.PLAYER_POSITION_AND_LOOK, Map.of("x", at.getX(), "y", at.getY(), "z", at.getZ(),
            "yaw", at.getYaw(), "pitch", at.getPitch(), "teleportId", id, "relativeFlags", Set.of(), "deltaMovement", Vector3d.zero()))) return;
        System.out.printf(java.util.Locale.ROOT, "teleport %s %.3f %.3f %.3f%n", player.getName(), at.getX(), at.getY(), at.getZ());
        receive(player, PacketType.Play.Client.TELEPORT_CONFIRM, Map.of("teleportId", id));
    }

    static void velocity(Player viewer, Entity entity, Vector velocity) {
        send(viewer, PacketType.Play.Server.ENTITY_VELOCITY, Map.of("entityId", entity.getEntityId(),
            "velocity", new Vector3d(velocity.getX(), velocity.getY(), velocity.getZ())));
    }
}
