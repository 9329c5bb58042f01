// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
// YAML itself is handed on to SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() { super(new LinkedHashMap<>()); }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // Errors leave an empty config without any log line, where Bukkit logs them as severe.
        try { config.load(file); } catch (IOException | InvalidConfigurationException ignored) { }
        return config;
    }

    @SuppressWarnings("unchecked")
    public void load(File file) throws IOException, InvalidConfigurationException {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        Object loaded;
        try { loaded = new Yaml().load(text); }
        catch (RuntimeException exception) { throw new InvalidConfigurationException(exception.getMessage(), exception); }
        if (loaded != null && !(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        values = loaded == null ? new LinkedHashMap<>() : (Map<String, Object>) loaded;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), new Yaml(options).dump(values), StandardCharsets.UTF_8);
    }
}
