// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.event;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.ConnectionState;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketTypeCommon;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.User;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public final class PacketReceiveEvent {
    private final User user;
    private final PacketTypeCommon type;
    private final Map<String, Object> fields;
    private volatile boolean cancelled, reEncode;

    /** Stand-in: a decoded packet from player; the field keys are documented on each client wrapper. The player is not kept: src/main never asks for it. */
    public PacketReceiveEvent(Player player, User user, PacketTypeCommon type, Map<String, Object> fields) {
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

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    /** Stand-in: true once a listener changed a field through a wrapper and asked for the packet to be re-encoded. */
    public boolean isMarkedForReEncode() {
        return reEncode;
    }

    /** Stand-in: the live field map; wrappers read it and their setters write into it. */
    public Map<String, Object> fields() {
        return fields;
    }
}
