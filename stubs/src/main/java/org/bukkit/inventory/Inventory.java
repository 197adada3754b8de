// Stand-in for the Paper server API: a set of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

/** A set of item slots, numbered from 0. An empty slot holds null. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    ItemStack[] getContents();
    boolean containsAtLeast(ItemStack item, int amount);
    void clear();
}
