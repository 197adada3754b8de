// Stand-in for the Paper server API: a crafting recipe.
package org.bukkit.inventory;

/** A crafting recipe. */
public interface Recipe {
    ItemStack getResult();
}
