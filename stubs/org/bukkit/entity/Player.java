// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: a connected player driven from the console.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.StandInServer;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true, sprinting;
    private int ping;
    private ItemStack itemInUse;

    public Player(String name, boolean op, Location location) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), location, 0.6, 1.8, 1.62);
        this.name = name; this.op = op;
    }

    @Override public String getName() { return name; }
    /** Stand-in only: a `perm` console line. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }
    @Override public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : StandInServer.permitted(permission, op);
    }
    @Override public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) System.out.println("[" + name + "] " + line);
    }
    public boolean isOnline() { return online; }
    public int getPing() { return ping; }
    /** Stand-in only: a `ping` console line. */
    public void setPing(int ping) { this.ping = ping; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        var event = new PlayerGameModeChangeEvent(this);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) gameMode = mode;
    }
    /**
     * Follows the game mode in this stub, unlike Bukkit, where plugins set this flag with
     * setAllowFlight.
     */
    public boolean getAllowFlight() { return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR; }
    /**
     * True only in spectator mode in this stub, unlike Bukkit, which reports whether the player is
     * actually flying, as a creative player may be.
     */
    public boolean isFlying() { return gameMode == GameMode.SPECTATOR; }
    public boolean isSprinting() { return sprinting; }
    /** As vanilla: sprinting adds +30 % (multiply total) to the movement-speed attribute. */
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
        getAttribute(Attribute.MOVEMENT_SPEED).setMultiplier(sprinting ? 1.3 : 1.0);
    }
    /**
     * This and getFlySpeed give fixed values in this stub, unlike Bukkit, where the speeds start
     * at 0.2 and 0.1 but setWalkSpeed and setFlySpeed can change them.
     */
    public float getWalkSpeed() { return 0.2f; }
    public float getFlySpeed() { return 0.1f; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isHandRaised() { return itemInUse != null; }
    public ItemStack getItemInUse() { return itemInUse; }
    public void setItemInUse(ItemStack item) { itemInUse = item; }
    public void closeInventory() { /* the stand-in never opens an inventory view */ }

    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        var event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        location = event.getTo().clone();
        StandInServer.teleported(this);
        return true;
    }

    public void kickPlayer(String reason) {
        if (!online) return;
        var kick = new PlayerKickEvent(this, reason, "§e" + name + " left the game");
        Bukkit.getPluginManager().callEvent(kick);
        if (kick.isCancelled()) return;
        System.out.println("kick " + name + ": " + kick.getReason());
        quit(kick.getLeaveMessage());
    }

    /** Stand-in only: the connection is gone. */
    public void quit() { quit("§e" + name + " left the game"); }

    /** Fires PlayerQuitEvent, removes the player and shows the others its quit message, if any. */
    private void quit(String message) {
        online = false;
        var event = new PlayerQuitEvent(this, message);
        Bukkit.getPluginManager().callEvent(event);
        if (isInsideVehicle()) leaveVehicle();
        getWorld().remove(this);
        Bukkit.removePlayer(this);
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) StandInServer.broadcast(event.getQuitMessage());
    }
}
