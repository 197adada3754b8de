// Stand-in for the Paper server API: something that has a namespaced key.
package org.bukkit;

/** A value that is identified by a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
