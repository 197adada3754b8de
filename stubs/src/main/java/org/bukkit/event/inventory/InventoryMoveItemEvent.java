// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ItemStack item;
    private final Inventory source;
    private final Inventory destination;
    private boolean cancelled;

    public InventoryMoveItemEvent(ItemStack item, Inventory source, Inventory destination) {
        this.item = item;
        this.source = source;
        this.destination = destination;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Returned as is; the server API returns a clone of the item.
     */
    public ItemStack getItem() {
        return item;
    }

    public Inventory getSource() {
        return source;
    }

    public Inventory getDestination() {
        return destination;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
