// Stand-in for the Paper server API: the slot logic shared by the stand-in inventories.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Item slots, numbered from 0; an empty slot holds null. The inventory keeps its own copies of the
 * items it is given, and getItem hands out the stored stack itself, so changing it changes the slot.
 */
public abstract class StandInSlots implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    /** addItem fills only slots 0 to storage - 1 (a player's armour and off hand are not filled). */
    private final int storage;
    private final Component title;

    protected StandInSlots(InventoryHolder holder, int size, int storage, Component title) {
        if (size < 0 || storage > size) {
            throw new IllegalArgumentException("Bad inventory size " + size);
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.storage = storage;
        this.title = title == null ? Component.empty() : title;
    }

    /** Who owns this inventory, or null. */
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The title shown when this inventory is opened. */
    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** Stores a copy; null, air or an amount below 1 empties the slot. */
    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = empty(item) ? null : item.clone();
    }

    /**
     * Adds each item, first topping up stacks of the same item, then filling empty slots, up to the
     * item's stack size. What does not fit comes back keyed by the argument's index.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            if (empty(item)) {
                continue;
            }
            int max = Math.max(1, item.getMaxStackSize());
            int toAdd = item.getAmount();
            for (int s = 0; s < storage && toAdd > 0; s++) {
                ItemStack cur = slots[s];
                if (cur != null && cur.isSimilar(item) && cur.getAmount() < max) {
                    int n = Math.min(max - cur.getAmount(), toAdd);
                    cur.setAmount(cur.getAmount() + n);
                    toAdd -= n;
                }
            }
            for (int s = 0; s < storage && toAdd > 0; s++) {
                if (slots[s] == null) {
                    int n = Math.min(max, toAdd);
                    ItemStack put = item.clone();
                    put.setAmount(n);
                    slots[s] = put;
                    toAdd -= n;
                }
            }
            if (toAdd > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(toAdd);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Takes away each item's amount from matching stacks. What could not be taken comes back keyed by index. */
    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int toRemove = item.getAmount();
            for (int s = 0; s < slots.length && toRemove > 0; s++) {
                ItemStack cur = slots[s];
                if (cur != null && cur.isSimilar(item)) {
                    int n = Math.min(cur.getAmount(), toRemove);
                    cur.setAmount(cur.getAmount() - n);
                    toRemove -= n;
                    if (cur.getAmount() <= 0) {
                        slots[s] = null;
                    }
                }
            }
            if (toRemove > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(toRemove);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Every slot in order; empty slots are null. */
    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Whether the matching stacks hold at least this many items in total. */
    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        int found = 0;
        for (ItemStack cur : slots) {
            if (cur != null && cur.isSimilar(item)) {
                found += cur.getAmount();
                if (found >= amount) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
