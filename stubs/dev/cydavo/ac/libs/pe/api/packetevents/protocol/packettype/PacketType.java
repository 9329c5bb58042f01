// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype;

/**
 * Holds only a few play packet constants, whereas PacketEvents lists every client and server
 * packet.
 */
public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            PLAYER_FLYING, PLAYER_POSITION, PLAYER_ROTATION, PLAYER_POSITION_AND_ROTATION,
            VEHICLE_MOVE, PLAYER_DIGGING, ANIMATION, CLIENT_TICK_END, TELEPORT_CONFIRM, INTERACT_ENTITY, ATTACK
        }

        public enum Server implements PacketTypeCommon {
            PLAYER_POSITION_AND_LOOK, VEHICLE_MOVE, ENTITY_VELOCITY, EXPLOSION,
            SPAWN_ENTITY, SPAWN_PLAYER, SPAWN_LIVING_ENTITY, ENTITY_METADATA, ENTITY_TELEPORT, DESTROY_ENTITIES,
            PLAYER_INFO, PLAYER_INFO_UPDATE, PLAYER_INFO_REMOVE
        }
    }
}
