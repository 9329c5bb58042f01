// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.type.EntityTypes;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.world.Location;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import java.util.Optional;
import java.util.UUID;

/** Renders: SPAWN_ENTITY id type uuid x y z yaw pitch. */
public final class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    /**
     * Drops headYaw, data and velocity, which the PacketEvents wrapper keeps and sends.
     */
    public WrapperPlayServerSpawnEntity(int entityId, UUID uuid, EntityTypes type, Location location,
                                        float headYaw, int data, Vector3d velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY, "id", entityId, "type", type, "uuid", uuid,
                "x", location.getX(), "y", location.getY(), "z", location.getZ(),
                "yaw", location.getYaw(), "pitch", location.getPitch());
    }

    /**
     * Likewise drops headYaw, data and velocity.
     */
    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityTypes type, Vector3d position,
                                        float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY, "id", entityId, "type", type, "uuid", uuid.orElse(null),
                "x", position.getX(), "y", position.getY(), "z", position.getZ(), "yaw", yaw, "pitch", pitch);
    }
}
