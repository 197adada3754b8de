// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    // The stand-in holds nothing on the cursor, so this stays null.
    private ItemStack cursor;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return rawSlot >= 0 && rawSlot < clicked.getSize() ? clicked.getItem(rawSlot) : null;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public int getSlot() {
        return rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * Always the top inventory and getSlot equals the raw slot; the server API picks top or bottom
     * and a local index.
     */
    public Inventory getClickedInventory() {
        return getView().getTopInventory();
    }

    public ClickType getClick() {
        return click;
    }
}
