// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.entity.data.EntityData;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import java.util.List;

/** Renders: ENTITY_METADATA id data=index:TYPE=value,... */
public final class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {
    /**
     * Keeps metadata only as joined text; PacketEvents keeps the list itself.
     */
    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData> metadata) {
        super(PacketType.Play.Server.ENTITY_METADATA, "id", entityId, "data", joined(metadata));
    }
}
