// Stand-in for the Bukkit API, written for the CydavoAC stand-in server: prints "[console] text", holds every permission.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    @Override public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) System.out.println("[console] " + line);
    }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
