// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.player;

public enum DiggingAction { START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING }
