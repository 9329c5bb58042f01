/*
 * Converts arbitrary values into a bounded tree of maps, lists, strings, numbers and booleans,
 * dropping map keys that look private, then serializes it with Gson keeping nulls and without HTML
 * escaping. Nesting is capped at depth 8, maps and collections at 64 items, and strings and keys
 * pass through Text.plain with limits of 512 and 64.
 */
package dev.cydavo.ac;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class AuditJson {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Set<String> PRIVATE = Set.of("ip", "address", "remoteaddress", "chat", "message", "discord", "password", "token", "secret", "command", "payload", "inventory", "signedbody", "contact");
    private AuditJson() { }
    static String json(Object value) { return GSON.toJson(freeze(value, 0)); }
    /**
     * Returns the frozen, unmodifiable copy; null input gives null.
     */
    static Map<String, Object> map(Map<String, ?> values) { return (Map<String, Object>) freeze(values, 0); }
    private static Object freeze(Object value, int depth) {
        if (value == null) return null;
        // The top level is depth 0, so anything at depth 9 becomes the "[depth-limit]" string.
        if (depth > 8) return "[depth-limit]";
        if (value instanceof Boolean) return value;
        // NaN and infinite numbers become null, while Vec and Box components become the string
        // "nonfinite".
        if (value instanceof Number number) return Double.isFinite(number.doubleValue()) ? number : null;
        if (value instanceof String text) return Text.plain(text, 512);
        if (value instanceof UUID || value instanceof Enum<?>) return value.toString();
        if (value instanceof Vec vec) return List.of(finite(vec.x()), finite(vec.y()), finite(vec.z()));
        if (value instanceof Box box) return List.of(finite(box.minX()), finite(box.minY()), finite(box.minZ()), finite(box.maxX()), finite(box.maxY()), finite(box.maxZ()));
        if (value instanceof Map<?, ?> source) {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>(); int count = 0;
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                // The count includes redacted keys, so the 65th entry of any kind adds the
                // _truncated marker and stops.
                if (++count > 64) { result.put("_truncated", true); break; }
                // Two keys that become equal after Text.plain collapse into one, and the later
                // value wins.
                String key = Text.plain(String.valueOf(entry.getKey()), 64), normalized = key.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
                if (PRIVATE.contains(normalized) || normalized.endsWith("password") || normalized.endsWith("token") || normalized.endsWith("secret")) continue;
                result.put(key, freeze(entry.getValue(), depth + 1));
            }
            return Collections.unmodifiableMap(result);
        }
        if (value instanceof Collection<?> source) {
            ArrayList<Object> result = new ArrayList<>(); int count = 0;
            // Collections are cut at 64 items without any marker.
            for (Object item : source) { if (++count > 64) break; result.add(freeze(item, depth + 1)); }
            return Collections.unmodifiableList(result);
        }
        // Any other type is replaced by a placeholder rather than serialized.
        return "[unsupported-type]";
    }
    private static Object finite(double value) { return Double.isFinite(value) ? value : "nonfinite"; }
}
