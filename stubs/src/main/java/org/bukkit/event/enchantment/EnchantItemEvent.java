// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * No HandlerList or static getHandlerList is declared here, unlike Bukkit, where EnchantItemEvent
 * declares its own handler list.
 */
public class EnchantItemEvent extends InventoryEvent implements Cancellable {
    private final Player enchanter;
    private final ItemStack item;
    /**
     * The level cost is final and has no setter in this stub, unlike Bukkit, where listeners can
     * change it with setExpLevelCost.
     */
    private final int expLevelCost;
    private boolean cancelled;

    public EnchantItemEvent(InventoryView view, Player enchanter, ItemStack item, int expLevelCost) {
        super(view);
        this.enchanter = enchanter;
        this.item = item;
        this.expLevelCost = expLevelCost;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getExpLevelCost() {
        return expLevelCost;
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
