// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    @Override public String toString() { return namespace + ":" + key; }
}
