// Stand-in for the Paper server API: a block entity that holds an inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** A block entity that holds an inventory, such as a chest. */
public interface Container extends TileState, InventoryHolder {
}
