// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketSendEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.teleport.RelativeFlag;
import dev.cydavo.ac.libs.pe.api.packetevents.util.Vector3d;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import java.util.Collection;
import java.util.Set;

/**
 * Event fields: x, y, z: Double; yaw, pitch: Float; teleportId: Integer (any Number is accepted);
 * relativeFlags: Set&lt;RelativeFlag&gt; or any Collection (absent: none); deltaMovement: Vector3d (absent: zero).
 */
public final class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {
    public WrapperPlayServerPlayerPositionAndLook(PacketSendEvent event) {
        super(event.getPacketType(), event.fields());
    }

    public double getX() {
        return number("x");
    }

    public double getY() {
        return number("y");
    }

    public double getZ() {
        return number("z");
    }

    public float getYaw() {
        return (float) number("yaw");
    }

    public float getPitch() {
        return (float) number("pitch");
    }

    public int getTeleportId() {
        return (int) number("teleportId");
    }

    public boolean isRelativeFlag(RelativeFlag flag) {
        return ((Collection<?>) field("relativeFlags", Set.of())).contains(flag);
    }

    public Vector3d getDeltaMovement() {
        return (Vector3d) field("deltaMovement", Vector3d.zero());
    }
}
