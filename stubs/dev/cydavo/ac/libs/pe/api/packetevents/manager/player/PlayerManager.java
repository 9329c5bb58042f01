// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.manager.player;

import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import org.bukkit.entity.Player;

public final class PlayerManager {
    /** Stand-in: prints "packet -> NAME TYPE k=v ..." instead of writing to a connection. */
    public void sendPacket(Object player, PacketWrapper<?> packet) {
        System.out.println("packet -> " + ((Player) player).getName() + " " + packet);
    }
}
