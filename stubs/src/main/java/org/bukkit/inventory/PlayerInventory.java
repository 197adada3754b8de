// Stand-in for the Paper server API: a player's inventory.
package org.bukkit.inventory;

/** A player's inventory: 36 storage slots, then boots, leggings, chestplate, helmet and off hand. */
public interface PlayerInventory extends Inventory {
}
