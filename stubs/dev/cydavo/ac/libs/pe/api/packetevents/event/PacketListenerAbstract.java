// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.event;

public abstract class PacketListenerAbstract {
    final PacketListenerPriority priority;

    protected PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    protected PacketListenerAbstract() {
        this(PacketListenerPriority.NORMAL);
    }

    public void onPacketReceive(PacketReceiveEvent event) {
        // Not overridden: received packets are of no interest to this listener.
    }

    public void onPacketSend(PacketSendEvent event) {
        // Not overridden: sent packets are of no interest to this listener.
    }
}
