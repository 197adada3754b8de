// Stand-in for the Paper server API: a configuration section kept in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section backed by an ordered map; nested maps become subsections. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection sub) {
                for (String k : sub.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection sec = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(sec.map.get(parts[i]) instanceof MemorySection next)) return def;
            sec = next;
        }
        Object v = sec.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection sec = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = sec.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection();
                sec.map.put(parts[i], next);
            }
            sec = (MemorySection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) sec.map.remove(last);
        else sec.map.put(last, convert(value));
    }

    /** Turns maps (as read from YAML) into subsections, and collections into lists. */
    private static Object convert(Object value) {
        if (value instanceof Map<?, ?> m) {
            MemorySection sec = new MemorySection();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getValue() != null) sec.set(String.valueOf(e.getKey()), e.getValue());
            }
            return sec;
        }
        if (value instanceof Collection<?> c && !(value instanceof List<?>)) return new ArrayList<>(c);
        return value;
    }

    /** Copies every value of {@code defaults} whose path is not set here, keeping set values. */
    public void addDefaults(ConfigurationSection defaults) {
        // Set values and defaults go into the same map here, so getKeys lists the defaults and
        // they can no longer be told apart, unlike Bukkit, where addDefaults stores them in a
        // separate defaults section that reads fall back to.
        for (String k : defaults.getKeys(false)) {
            Object d = defaults.get(k);
            Object own = map.get(k);
            if (d instanceof ConfigurationSection dsec) {
                if (own == null) {
                    MemorySection copy = new MemorySection();
                    copy.addDefaults(dsec);
                    map.put(k, copy);
                } else if (own instanceof MemorySection osec) {
                    osec.addDefaults(dsec);
                }
            } else if (own == null) {
                map.put(k, d instanceof List<?> l ? new ArrayList<>(l) : d);
            }
        }
    }

    /** Removes every value. */
    protected void clear() {
        map.clear();
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Scalars become text; nested lists, maps and nulls are left out.
                if (o != null && !(o instanceof Collection<?>) && !(o instanceof Map<?, ?>)) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection sec ? sec : null;
    }
}
