// Stand-in for the Paper server API: persistent data kept in memory.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Persistent data kept in memory: primitive values (String, Integer, Long, Double) by key. */
public final class StandInDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public StandInDataContainer() {
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value cannot be null");
        }
        P primitive = type.toPrimitive(value);
        // Only String, Integer, Long and Double primitives are kept, and any other primitive
        // throws. Paper also stores bytes, shorts, floats, arrays, booleans, lists and nested
        // containers.
        if (!(primitive instanceof String || primitive instanceof Integer
                || primitive instanceof Long || primitive instanceof Double)) {
            throw new IllegalArgumentException("Cannot store a " + primitive.getClass().getName());
        }
        values.put(key, primitive);
    }

    /** Gives null when the key is missing; throws IllegalArgumentException when it holds another type. */
    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        if (raw == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(raw)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + raw.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(raw));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    /** The keys that hold a value. */
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public StandInDataContainer copy() {
        StandInDataContainer c = new StandInDataContainer();
        c.values.putAll(values);
        return c;
    }

    /** Replaces this container's values with those of another. */
    void copyFrom(StandInDataContainer other) {
        values.clear();
        values.putAll(other.values);
    }

    /**
     * The format is this stub's own: a count, then for each entry a length-prefixed UTF-8 key, a
     * one-letter tag and the value. Paper stores persistent data as NBT tags instead.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            writeText(out, e.getKey().toString());
            Object v = e.getValue();
            if (v instanceof String s) {
                out.writeByte('S');
                writeText(out, s);
            } else if (v instanceof Integer i) {
                out.writeByte('I');
                out.writeInt(i);
            } else if (v instanceof Long l) {
                out.writeByte('L');
                out.writeLong(l);
            } else {
                out.writeByte('D');
                out.writeDouble((Double) v);
            }
        }
    }

    static StandInDataContainer read(DataInputStream in) throws IOException {
        StandInDataContainer c = new StandInDataContainer();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            NamespacedKey key = NamespacedKey.fromString(readText(in));
            if (key == null) {
                throw new IOException("Bad persistent data key");
            }
            int tag = in.readByte();
            Object v = switch (tag) {
                case 'S' -> readText(in);
                case 'I' -> in.readInt();
                case 'L' -> in.readLong();
                case 'D' -> in.readDouble();
                default -> throw new IOException("Bad persistent data tag " + tag);
            };
            c.values.put(key, v);
        }
        return c;
    }

    /** Writes text of any length as UTF-8 (writeUTF stops at 64 KB). */
    static void writeText(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    static String readText(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw new IOException("Bad text length " + n);
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
