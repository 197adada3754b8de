// Stand-in for the Paper server API: typed values stored under namespaced keys.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Typed values stored under namespaced keys. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    void remove(NamespacedKey key);
}
