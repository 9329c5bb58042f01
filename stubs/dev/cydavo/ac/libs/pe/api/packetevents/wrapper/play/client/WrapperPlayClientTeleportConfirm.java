// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Event fields: teleportId: Integer. */
public final class WrapperPlayClientTeleportConfirm extends PacketWrapper<WrapperPlayClientTeleportConfirm> {
    public WrapperPlayClientTeleportConfirm(PacketReceiveEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public int getTeleportId() {
        return (int) number("teleportId");
    }
}
