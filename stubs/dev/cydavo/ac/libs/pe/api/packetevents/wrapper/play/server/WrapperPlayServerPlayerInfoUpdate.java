// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.GameMode;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.UserProfile;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

import java.util.EnumSet;

/** Renders: PLAYER_INFO_UPDATE actions=A,B,... uuid name listed latency gameMode. */
public final class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_LISTED }

    /** displayName and chatSession are opaque here; src/main passes null for both. */
    public record PlayerInfo(UserProfile profile, boolean listed, int latency, GameMode gameMode,
                             Object displayName, Object chatSession) {
    }

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, PlayerInfo info) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE, "actions", joined(actions), "uuid", info.profile().uuid(),
                "name", info.profile().name(), "listed", info.listed(), "latency", info.latency(),
                "gameMode", info.gameMode());
    }
}
