// Stand-in for the Paper server API: item data that records wear.
package org.bukkit.inventory.meta;

/** Item data that records how worn the item is. */
public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
}
