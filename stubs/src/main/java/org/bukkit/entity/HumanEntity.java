// Stand-in for the Paper server API: a human-like entity with a player inventory.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

/** A human-like entity with a player inventory. */
public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {
    PlayerInventory getInventory();
    boolean isBlocking();
}
