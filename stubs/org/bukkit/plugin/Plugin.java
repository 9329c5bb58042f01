// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    PluginDescriptionFile getDescription();
    void onLoad();
    void onEnable();
    void onDisable();
}
