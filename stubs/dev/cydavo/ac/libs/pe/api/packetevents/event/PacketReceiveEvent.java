// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.event;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketTypeCommon;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.User;

import java.util.Map;

import org.bukkit.entity.Player;

public final class PacketReceiveEvent extends ProtocolPacketEvent {
    /** Stand-in: a decoded packet from player; the field keys are documented on each client wrapper. The player is not kept: src/main never asks for it. */
    public PacketReceiveEvent(Player player, User user, PacketTypeCommon type, Map<String, Object> fields) {
        super(user, type, fields);
    }

    public void markForReEncode(boolean reEncode) {
        // the server reads the packet's live fields after the listeners: a wrapper's change needs no re-encoding
    }
}
