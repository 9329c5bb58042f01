// Stand-in for the Bukkit API, written for the CydavoAC stand-in server.
package org.bukkit;

import java.util.Arrays;
import java.util.function.Function;

import org.bukkit.attribute.Attribute;

public final class Registry<T> {
    /**
     * Only attributes here; Bukkit defines many more registries.
     */
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(key ->
        Arrays.stream(Attribute.values()).filter(a -> a.getKey().equals(key)).findFirst().orElse(null));
    private final Function<NamespacedKey, T> lookup;

    private Registry(Function<NamespacedKey, T> lookup) { this.lookup = lookup; }
    public T get(NamespacedKey key) { return lookup.apply(key); }
}
