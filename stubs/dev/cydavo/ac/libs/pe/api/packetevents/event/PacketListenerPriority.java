// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.event;

/** Listeners are called in declaration order: LOWEST first, MONITOR last. */
public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
