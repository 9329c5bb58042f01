// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data;

public record EntityData(int index, EntityDataTypes type, Object value) {
    /** Rendered as index:TYPE=value, e.g. 0:BYTE=32. */
    @Override public String toString() {
        return index + ":" + type + "=" + value;
    }
}
