// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.DiggingAction;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3i;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Event fields: action: DiggingAction; blockPosition: Vector3i; sequence: Integer. */
public final class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {
    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public DiggingAction getAction() {
        return (DiggingAction) field("action");
    }

    public Vector3i getBlockPosition() {
        return (Vector3i) field("blockPosition");
    }

    /**
     * Throws if absent, whereas PacketEvents gives 0 for older clients that send none.
     */
    public int getSequence() {
        return (int) number("sequence");
    }
}
