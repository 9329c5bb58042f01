// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI value) {
        api = value;
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }
}
