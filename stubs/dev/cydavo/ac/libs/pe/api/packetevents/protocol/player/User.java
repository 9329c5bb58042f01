// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.player;

import java.util.UUID;

public record User(UUID uuid, ClientVersion clientVersion) {
    public UUID getUUID() {
        return uuid;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }
}
