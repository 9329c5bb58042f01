// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
// The server sets a plugin up with init() and turns it on with setEnabled(true).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private boolean enabled;

    /** Stand-in only. */
    public void init(PluginDescriptionFile description, File dataFolder, Map<String, PluginCommand> commands) {
        this.description = description; this.dataFolder = dataFolder; this.commands = commands;
        logger = Logger.getLogger("standin." + description.getName() + "." + System.identityHashCode(this));
        // Records go to standard output in this stub, not up to the server's logger as in Bukkit.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                System.out.println("[" + description.getName() + "] " + record.getLevel() + " " + record.getMessage()
                    + (record.getThrown() == null ? "" : ": " + record.getThrown()));
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    /** Stand-in only: turns the plugin on or off, as the server does. */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Copies the config.yml shipped in the jar unless the data folder holds one. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("config.yml is not in the plugin jar");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath());
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }
}
