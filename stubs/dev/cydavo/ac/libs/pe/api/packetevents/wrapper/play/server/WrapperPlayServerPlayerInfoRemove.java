// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/** Renders: PLAYER_INFO_REMOVE uuid. */
public final class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    public WrapperPlayServerPlayerInfoRemove(UUID profileId) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE, "uuid", profileId);
    }
}
