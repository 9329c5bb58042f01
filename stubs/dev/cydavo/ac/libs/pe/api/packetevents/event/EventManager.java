// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public synchronized void registerListener(PacketListenerAbstract listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        listeners.sort(Comparator.comparing(item -> item.priority)); // stable: equal priorities keep registration order
    }

    public synchronized void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    /** Stand-in: the server hands each received packet here; every listener sees it, LOWEST first, MONITOR last. */
    public void receive(PacketReceiveEvent event) {
        for (PacketListenerAbstract listener : listeners) listener.onPacketReceive(event);
    }

    /** Stand-in: the server hands each packet it is about to send here, in the same order. */
    public void send(PacketSendEvent event) {
        for (PacketListenerAbstract listener : listeners) listener.onPacketSend(event);
    }
}
