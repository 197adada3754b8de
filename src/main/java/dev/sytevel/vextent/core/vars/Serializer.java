package dev.sytevel.vextent.core.vars;

import dev.sytevel.vextent.core.storage.Json;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Turns values into storable strings and back.
 *
 * <p>Every encoded value carries a short type tag, so a variable written as a number is read back as
 * a number and one written as a string as a string. Built-in scalars, uuids, timespans, booleans,
 * maps, lists and sets use compact tags. Any registered custom {@link Type type} with a serial tag is
 * serialized by that type's own {@code serialize} function.
 */
public final class Serializer {

    private Serializer() {
    }

    /** Encodes a value, or returns {@code null} when it cannot be stored. */
    public static String encode(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return "s:" + value;
        }
        if (value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte) {
            // Every integral type widens to a long, so an Integer 5 is stored as "l:5" and comes
            // back as a Long.
            return "l:" + ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            // A Float also comes back as a Double; 0.1f is stored as "d:0.10000000149011612".
            return "d:" + ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return "b:" + value;
        }
        if (value instanceof UUID) {
            return "u:" + value;
        }
        if (value instanceof Timespan) {
            return "t:" + ((Timespan) value).millis();
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Each element is encoded separately and kept as a tagged string inside the JSON,
                // so one unstorable element makes the whole map unstorable.
                String encoded = encode(e.getValue());
                if (encoded == null) {
                    return null;
                }
                out.put(Values.key(e.getKey()), encoded);
            }
            return "M:" + Json.stringify(out);
        }
        if (value instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>();
            for (Object it : c) {
                String encoded = encode(it);
                if (encoded == null) {
                    return null;
                }
                out.add(encoded);
            }
            // The tag records whether the collection was a Set, so decode rebuilds a LinkedHashSet
            // instead of a list.
            return (value instanceof Set ? "S:" : "L:") + Json.stringify(out);
        }
        Type t = Types.of(value);
        if (t != null && t.serialize != null && t.serialTag != null) {
            String data = t.serialize.apply(value);
            return data == null ? null : t.serialTag + ":" + data;
        }
        return null;
    }

    /**
     * Decodes a stored string back into a value. Throws {@link IllegalArgumentException} for an
     * unrecognized tag; callers treat that entry as unreadable.
     */
    public static Object decode(String raw) {
        if (raw == null) {
            return null;
        }
        // Only the first colon splits tag from data, so "s:a:b" decodes to "a:b"; a tag can never
        // contain a colon.
        int i = raw.indexOf(':');
        if (i < 0) {
            // Text with no colon is returned unchanged as a string.
            return raw;
        }
        String tag = raw.substring(0, i);
        String data = raw.substring(i + 1);
        switch (tag) {
            case "s":
                return data;
            case "l":
                return Long.parseLong(data);
            case "d":
                return Double.parseDouble(data);
            case "b":
                // Any text other than "true", ignoring case, decodes to false.
                return Boolean.parseBoolean(data);
            case "u":
                return UUID.fromString(data);
            case "t":
                return new Timespan(Long.parseLong(data));
            case "M": {
                Map<String, Object> encoded = (Map<String, Object>) Json.parse(data);
                Map<Object, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : encoded.entrySet()) {
                    // Keys come back as strings whatever their type was when encoded.
                    out.put(e.getKey(), decode(String.valueOf(e.getValue())));
                }
                return out;
            }
            case "L":
            case "S": {
                List<Object> vals = (List<Object>) Json.parse(data);
                Collection<Object> out = tag.equals("S") ? new LinkedHashSet<>() : new ArrayList<>();
                for (Object o : vals) {
                    out.add(decode(String.valueOf(o)));
                }
                return out;
            }
            default: {
                // A custom serial tag equal to a built-in tag never reaches this branch, because
                // the cases above match first.
                Type t = Types.byTag(tag);
                if (t != null && t.deserialize != null) {
                    return t.deserialize.apply(data);
                }
                throw new IllegalArgumentException("Unknown serialized type tag '" + tag + "'");
            }
        }
    }
}
