// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.event;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.ConnectionState;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketTypeCommon;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.User;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public final class PacketSendEvent {
    private final User user;
    private final PacketTypeCommon type;
    private final Map<String, Object> fields;
    private volatile boolean cancelled;

    /** Stand-in: a packet the server is about to send to player; the field keys are documented on each server wrapper. The player is not kept: src/main never asks for it. */
    public PacketSendEvent(Player player, User user, PacketTypeCommon type, Map<String, Object> fields) {
        this.user = user;
        this.type = type;
        this.fields = new LinkedHashMap<>(fields);
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return type;
    }

    public ConnectionState getConnectionState() {
        return ConnectionState.PLAY;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** Stand-in: the live field map that wrappers read. */
    public Map<String, Object> fields() {
        return fields;
    }
}
