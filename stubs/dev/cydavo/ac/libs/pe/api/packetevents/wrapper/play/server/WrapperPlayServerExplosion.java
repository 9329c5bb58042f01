// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketSendEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Event fields: knockback: Vector3d (absent: null, i.e. no push). */
public final class WrapperPlayServerExplosion extends PacketWrapper<WrapperPlayServerExplosion> {
    public WrapperPlayServerExplosion(PacketSendEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public Vector3d getKnockback() {
        return (Vector3d) field("knockback", null);
    }
}
