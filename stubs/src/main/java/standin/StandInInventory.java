// Stand-in for the Paper server API: a chest-like inventory kept in memory.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.InventoryHolder;

/** A plain inventory with a holder (may be null), a number of slots and a title. */
public final class StandInInventory extends StandInSlots {

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        super(holder, size, size, title);
    }

    @Override
    public String toString() {
        return "Inventory[" + getSize() + " slots]";
    }
}
