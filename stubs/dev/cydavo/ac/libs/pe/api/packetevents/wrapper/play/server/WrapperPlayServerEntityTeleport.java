// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Renders: ENTITY_TELEPORT id x y z yaw pitch onGround. */
public final class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_TELEPORT, "id", entityId,
                "x", position.getX(), "y", position.getY(), "z", position.getZ(),
                "yaw", yaw, "pitch", pitch, "onGround", onGround);
    }
}
