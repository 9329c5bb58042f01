// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Event fields: entityId: Integer. */
public final class WrapperPlayClientAttack extends PacketWrapper<WrapperPlayClientAttack> {
    public WrapperPlayClientAttack(PacketReceiveEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public int getEntityId() {
        return (int) number("entityId");
    }
}
