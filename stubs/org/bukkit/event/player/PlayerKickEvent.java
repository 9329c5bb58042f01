// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerKickEvent extends PlayerEvent {
    private final String reason;
    private String leaveMessage;

    public PlayerKickEvent(Player player, String reason, String leaveMessage) { super(player); this.reason = reason; this.leaveMessage = leaveMessage; }
    /**
     * There is no setReason here, unlike Bukkit.
     */
    public String getReason() { return reason; }
    public String getLeaveMessage() { return leaveMessage; }
    public void setLeaveMessage(String message) { leaveMessage = message; }
}
