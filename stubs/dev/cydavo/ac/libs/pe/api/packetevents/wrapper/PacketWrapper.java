// Stand-in for PacketEvents, written for the CydavoAC stand-in server.
package dev.cydavo.ac.libs.pe.api.packetevents.wrapper;

import dev.cydavo.ac.libs.pe.api.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in: a packet is its type plus a field map; toString renders "TYPE k=v ...". */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon type;
    private final Map<String, Object> fields;

    /** Stand-in: wraps the live field map of a received or sent packet. */
    protected PacketWrapper(PacketTypeCommon type, Map<String, Object> fields) {
        this.type = type;
        this.fields = fields;
    }

    /** Stand-in: a packet built by the plugin from key, value, key, value ...; null values are left out. */
    protected PacketWrapper(PacketTypeCommon type, Object... pairs) {
        this(type, new LinkedHashMap<>());
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) fields.put((String) pairs[i], pairs[i + 1]);
    }

    /** Stand-in: a missing field fails like a short packet would. */
    protected Object field(String key) {
        Object value = fields.get(key);
        if (value == null) throw new IllegalStateException(type + " packet has no field '" + key + "'");
        return value;
    }

    protected Object field(String key, Object fallback) {
        Object value = fields.get(key);
        return value == null ? fallback : value;
    }

    protected double number(String key) {
        return ((Number) field(key)).doubleValue();
    }

    protected void set(String key, Object value) {
        fields.put(key, value);
    }

    /** Stand-in: renders values as a,b,c so that each k=v stays one space-free token. */
    protected static String joined(Collection<?> values) {
        return String.join(",", values.stream().map(String::valueOf).toList());
    }

    @Override public String toString() {
        StringBuilder text = new StringBuilder(type.toString());
        fields.forEach((key, value) -> text.append(' ').append(key).append('=').append(value));
        return text.toString();
    }
}
