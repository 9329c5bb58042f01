// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.event;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.ConnectionState;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketTypeCommon;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.User;

import java.util.LinkedHashMap;
import java.util.Map;

/** A packet of one user's connection in the PLAY state, with its decoded fields and a cancel flag. */
public abstract class ProtocolPacketEvent {
    private final User user;
    private final PacketTypeCommon type;
    private final Map<String, Object> fields;
    private volatile boolean cancelled;

    protected ProtocolPacketEvent(User user, PacketTypeCommon type, Map<String, Object> fields) {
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

    /** Stand-in: the live field map; wrappers read it and their setters write into it. */
    public Map<String, Object> fields() {
        return fields;
    }
}
