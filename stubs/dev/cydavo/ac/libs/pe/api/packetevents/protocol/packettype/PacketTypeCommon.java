// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype;

/** Common type of PacketType.Play.Client and PacketType.Play.Server constants; toString is the constant's name. */
public interface PacketTypeCommon {
}
