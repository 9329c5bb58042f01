// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.settings;

public final class PacketEventsSettings {
    private boolean bStats = true, checkForUpdates = true, kickOnPacketException = true, kickIfTerminated = true;

    public PacketEventsSettings bStats(boolean value) {
        bStats = value;
        return this;
    }

    public PacketEventsSettings checkForUpdates(boolean value) {
        checkForUpdates = value;
        return this;
    }

    public PacketEventsSettings kickOnPacketException(boolean value) {
        kickOnPacketException = value;
        return this;
    }

    public PacketEventsSettings kickIfTerminated(boolean value) {
        kickIfTerminated = value;
        return this;
    }
}
