// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.type;

public enum EntityTypes { PLAYER, ZOMBIE }
