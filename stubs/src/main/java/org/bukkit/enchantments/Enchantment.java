// Stand-in for the Paper server API: an enchantment, known by its key.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

/** An enchantment, known by its key. The values live in Registry.ENCHANTMENT. */
public abstract class Enchantment implements Keyed {

    protected Enchantment() {
    }
}
