// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketSendEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Event fields: x, y, z: Double (any Number is accepted). */
public final class WrapperPlayServerVehicleMove extends PacketWrapper<WrapperPlayServerVehicleMove> {
    public WrapperPlayServerVehicleMove(PacketSendEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public Vector3d getPosition() {
        return new Vector3d(number("x"), number("y"), number("z"));
    }
}
