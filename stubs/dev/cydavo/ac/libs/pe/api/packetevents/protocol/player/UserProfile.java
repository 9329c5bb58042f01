// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.player;

import java.util.UUID;

public record UserProfile(UUID uuid, String name) {
}
