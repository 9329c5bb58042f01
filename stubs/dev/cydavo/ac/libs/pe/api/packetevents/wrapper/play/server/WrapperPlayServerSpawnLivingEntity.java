// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data.EntityData;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.type.EntityTypes;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.UUID;

/** Renders: SPAWN_LIVING_ENTITY id type uuid x y z yaw pitch data. */
public final class WrapperPlayServerSpawnLivingEntity extends PacketWrapper<WrapperPlayServerSpawnLivingEntity> {
    /**
     * Drops headPitch and velocity, which the PacketEvents wrapper keeps and sends.
     */
    public WrapperPlayServerSpawnLivingEntity(int entityId, UUID uuid, EntityTypes type, Vector3d position,
                                              float yaw, float pitch, float headPitch, Vector3d velocity,
                                              List<EntityData> metadata) {
        super(PacketType.Play.Server.SPAWN_LIVING_ENTITY, "id", entityId, "type", type, "uuid", uuid,
                "x", position.getX(), "y", position.getY(), "z", position.getZ(),
                "yaw", yaw, "pitch", pitch, "data", joined(metadata));
    }
}
