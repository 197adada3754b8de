// Stand-in for the Paper server API: a tree of configuration values read by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a configuration. Paths are dotted ("a.b.c" is key "c" inside section "b" inside
 * "a"); typed getters return the default when the value is missing or of another kind.
 */
public interface ConfigurationSection {

    /** The keys of this section; with {@code deep}, also the dotted keys of every subsection. */
    Set<String> getKeys(boolean deep);

    /** Whether a value exists at the path. */
    boolean contains(String path);

    /** The value at the path (a subsection, list or scalar), or null. */
    Object get(String path);

    /** The value at the path, or {@code def}. */
    Object get(String path, Object def);

    /** Stores a value at the path, making subsections as needed; null removes it. */
    void set(String path, Object value);

    /** The value's text ({@code toString()} of non-strings), or null. */
    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    /** The list at the path with scalars turned into text; empty when missing. */
    List<String> getStringList(String path);

    /** The subsection at the path, or null. */
    ConfigurationSection getConfigurationSection(String path);
}
