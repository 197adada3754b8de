// Stand-in for the Paper server API: an open inventory window.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

/** An open inventory window: the inventory shown, who looks at it, and its title. */
public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
    Component title();
}
