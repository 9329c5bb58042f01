// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper.play.server;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketType;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.GameMode;
import dev.cydavo.ac.libs.pe.api.packetevents.protocol.player.UserProfile;
import dev.cydavo.ac.libs.pe.api.packetevents.wrapper.PacketWrapper;

/** Renders: PLAYER_INFO action uuid name gameMode ping (displayName when set). */
public final class WrapperPlayServerPlayerInfo extends PacketWrapper<WrapperPlayServerPlayerInfo> {
    /**
     * Only two actions here; PacketEvents also has game mode, latency and display name updates.
     */
    public enum Action { ADD_PLAYER, REMOVE_PLAYER }

    public record PlayerData(Object displayName, UserProfile profile, GameMode gameMode, int ping) {
    }

    public WrapperPlayServerPlayerInfo(Action action, PlayerData data) {
        super(PacketType.Play.Server.PLAYER_INFO, "action", action, "uuid", data.profile().uuid(),
                "name", data.profile().name(), "gameMode", data.gameMode(), "ping", data.ping(),
                "displayName", data.displayName());
    }
}
