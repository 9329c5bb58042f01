// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data.EntityData;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.world.Location;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.UUID;

/** Renders: SPAWN_PLAYER id uuid x y z yaw pitch data. */
public final class WrapperPlayServerSpawnPlayer extends PacketWrapper<WrapperPlayServerSpawnPlayer> {
    public WrapperPlayServerSpawnPlayer(int entityId, UUID uuid, Location location, List<EntityData> metadata) {
        super(PacketType.Play.Server.SPAWN_PLAYER, "id", entityId, "uuid", uuid,
                "x", location.getX(), "y", location.getY(), "z", location.getZ(),
                "yaw", location.getYaw(), "pitch", location.getPitch(), "data", joined(metadata));
    }
}
