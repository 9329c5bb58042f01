// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data;

public enum EntityDataTypes { BYTE, BOOLEAN, FLOAT }
