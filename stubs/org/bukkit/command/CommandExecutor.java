// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
