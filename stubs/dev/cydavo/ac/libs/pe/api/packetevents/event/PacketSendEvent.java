// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.event;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketTypeCommon;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.User;

import java.util.Map;

import org.bukkit.entity.Player;

public final class PacketSendEvent extends ProtocolPacketEvent {
    /** Stand-in: a packet the server is about to send to player; the field keys are documented on each server wrapper. The player is not kept: src/main never asks for it. */
    public PacketSendEvent(Player player, User user, PacketTypeCommon type, Map<String, Object> fields) {
        super(user, type, fields);
    }
}
