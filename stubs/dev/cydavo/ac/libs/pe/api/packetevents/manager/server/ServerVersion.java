// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.manager.server;

/** Oldest to newest. */
public enum ServerVersion {
    V_1_14, V_1_17, V_1_19, V_1_19_3, V_1_20_2, V_1_21_4;

    public boolean isNewerThanOrEquals(ServerVersion other) {
        return compareTo(other) >= 0;
    }
}
