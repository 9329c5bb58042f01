// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import java.util.Arrays;

/** Renders: DESTROY_ENTITIES ids=a,b,... */
public final class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES, "ids", joined(Arrays.stream(entityIds).boxed().toList()));
    }
}
