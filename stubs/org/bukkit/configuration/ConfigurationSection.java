// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A view of nested maps addressed by dotted paths. */
public class ConfigurationSection {
    protected Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) { this.values = values; }

    public Object get(String path) {
        Object current = values;
        // No defaults section is consulted, unlike Bukkit, so a missing path always gives null.
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(part);
        }
        return current;
    }
    public Object get(String path, Object fallback) { Object value = get(path); return value == null ? fallback : value; }
    public boolean contains(String path) { return get(path) != null; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean value ? value : fallback; }
    public int getInt(String path, int fallback) { return get(path) instanceof Number value ? value.intValue() : fallback; }
    public double getDouble(String path, double fallback) { return get(path) instanceof Number value ? value.doubleValue() : fallback; }
    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? fallback : String.valueOf(value);
    }
    public List<String> getStringList(String path) {
        // Converts every element, maps and nulls included, where Bukkit keeps only strings and
        // primitive wrappers.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (var entry : values.entrySet()) {
            keys.add(entry.getKey());
            ConfigurationSection child = deep ? getConfigurationSection(entry.getKey()) : null;
            if (child != null) child.getKeys(true).forEach(key -> keys.add(entry.getKey() + "." + key));
        }
        return keys;
    }
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = values;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(current.get(parts[i]) instanceof Map)) current.put(parts[i], new LinkedHashMap<String, Object>());
            current = (Map<String, Object>) current.get(parts[i]);
        }
        if (value == null) current.remove(parts[parts.length - 1]); else current.put(parts[parts.length - 1], value);
    }
}
