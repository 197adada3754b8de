// Stand-in for the Paper server API: something that carries persistent data.
package org.bukkit.persistence;

/** Something that carries persistent data. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
