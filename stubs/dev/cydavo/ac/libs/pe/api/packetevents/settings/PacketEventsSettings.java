// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.settings;

/**
 * Setters ignore their argument; PacketEvents stores each setting.
 */
public final class PacketEventsSettings {
    public PacketEventsSettings bStats(boolean value) {
        return this;
    }

    public PacketEventsSettings checkForUpdates(boolean value) {
        return this;
    }

    public PacketEventsSettings kickOnPacketException(boolean value) {
        return this;
    }

    public PacketEventsSettings kickIfTerminated(boolean value) {
        return this;
    }
}
