// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.client;

import static dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType.Play.Client.*;

import dev.cydavo.ac.libs.pe.api.packetevents.event.PacketReceiveEvent;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketTypeCommon;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.world.Location;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/**
 * Event fields: onGround: Boolean (always); x, y, z: Double for PLAYER_POSITION and PLAYER_POSITION_AND_ROTATION;
 * yaw, pitch: Float for PLAYER_ROTATION and PLAYER_POSITION_AND_ROTATION (any Number is accepted).
 * Position/rotation presence follows the packet type; absent parts read as 0. setOnGround writes onGround back into the event.
 */
public final class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    private final boolean position, rotation;

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event.getPacketType(), event.fields());
        position = event.getPacketType() == PLAYER_POSITION || event.getPacketType() == PLAYER_POSITION_AND_ROTATION;
        rotation = event.getPacketType() == PLAYER_ROTATION || event.getPacketType() == PLAYER_POSITION_AND_ROTATION;
    }

    public static boolean isFlying(PacketTypeCommon type) {
        return type == PLAYER_FLYING || type == PLAYER_POSITION || type == PLAYER_ROTATION
                || type == PLAYER_POSITION_AND_ROTATION;
    }

    public boolean hasPositionChanged() {
        return position;
    }

    public boolean hasRotationChanged() {
        return rotation;
    }

    public Location getLocation() {
        return new Location(position ? number("x") : 0, position ? number("y") : 0, position ? number("z") : 0,
                rotation ? (float) number("yaw") : 0f, rotation ? (float) number("pitch") : 0f);
    }

    public boolean isOnGround() {
        return (Boolean) field("onGround");
    }

    public void setOnGround(boolean onGround) {
        set("onGround", onGround);
    }
}
