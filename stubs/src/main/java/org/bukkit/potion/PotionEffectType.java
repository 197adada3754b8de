// Stand-in for the Paper server API: a kind of potion effect, known by its key.
package org.bukkit.potion;

import org.bukkit.Keyed;

/** A kind of potion effect, known by its key. The values live in Registry.EFFECT. */
public abstract class PotionEffectType implements Keyed {

    protected PotionEffectType() {
    }
}
