// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Event fields: entityId: Integer; action: InteractAction. */
public final class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    public enum InteractAction { ATTACK }

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public int getEntityId() {
        return (int) number("entityId");
    }

    public InteractAction getAction() {
        return (InteractAction) field("action");
    }
}
