// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
