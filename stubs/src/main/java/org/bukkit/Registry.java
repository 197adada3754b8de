// Stand-in for the Paper server API: registries of keyed values, looked up by key.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

import standin.StandInRegistry;

/** A fixed set of keyed values, looked up by their key. */
public interface Registry<T extends Keyed> {
    Registry<PotionEffectType> EFFECT = StandInRegistry.effects();
    Registry<Enchantment> ENCHANTMENT = StandInRegistry.enchantments();

    /** The value with this key, or null when there is none. */
    T get(NamespacedKey key);
}
