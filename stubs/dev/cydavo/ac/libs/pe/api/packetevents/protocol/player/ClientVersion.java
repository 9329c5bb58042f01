// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.player;

/** Oldest to newest. */
public enum ClientVersion {
    V_1_17, V_1_21, V_1_21_4;

    public boolean isNewerThanOrEquals(ClientVersion other) {
        return compareTo(other) >= 0;
    }

    public boolean isOlderThan(ClientVersion other) {
        return compareTo(other) < 0;
    }
}
