// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.teleport;

public enum RelativeFlag { X, Y, Z, YAW, PITCH }
