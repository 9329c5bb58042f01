// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Event fields: x, y, z: Double; yaw, pitch: Float (any Number is accepted). */
public final class WrapperPlayClientVehicleMove extends PacketWrapper<WrapperPlayClientVehicleMove> {
    public WrapperPlayClientVehicleMove(PacketReceiveEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public Vector3d getPosition() {
        return new Vector3d(number("x"), number("y"), number("z"));
    }

    public float getYaw() {
        return (float) number("yaw");
    }

    public float getPitch() {
        return (float) number("pitch");
    }
}
