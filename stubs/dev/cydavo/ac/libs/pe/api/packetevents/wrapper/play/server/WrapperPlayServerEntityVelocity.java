// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketSendEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Event fields: entityId: Integer; velocity: Vector3d. */
public final class WrapperPlayServerEntityVelocity extends PacketWrapper<WrapperPlayServerEntityVelocity> {
    public WrapperPlayServerEntityVelocity(PacketSendEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public int getEntityId() {
        return (int) number("entityId");
    }

    public Vector3d getVelocity() {
        return (Vector3d) field("velocity");
    }
}
