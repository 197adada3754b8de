// Stand-in for the Paper server API: a snapshot of a block entity (chest, sign, furnace...).
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

/** A snapshot of a block entity; update() writes its data back to the block. */
public interface TileState extends BlockState, PersistentDataHolder {
    boolean update();
}
