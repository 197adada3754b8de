// Stand-in for the Paper server API: a registry of keyed values, plus the effect and enchantment entries.
package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** A fixed set of keyed values, looked up by key. */
public final class StandInRegistry<T extends Keyed> implements Registry<T> {

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    @SafeVarargs
    public StandInRegistry(T... values) {
        for (T v : values) {
            entries.put(v.getKey(), v);
        }
    }

    @Override
    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    /** Every value, in registration order. */
    public Collection<T> values() {
        return Collections.unmodifiableCollection(entries.values());
    }

    /** The potion effect types (vanilla names). */
    public static StandInRegistry<PotionEffectType> effects() {
        // Lists only these 26 effects; vanilla also has others, such as darkness and
        // conduit_power, and get gives null for them here.
        String[] names = {"speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
            "instant_damage", "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance",
            "water_breathing", "invisibility", "blindness", "night_vision", "hunger", "weakness", "poison",
            "wither", "absorption", "saturation", "glowing", "levitation", "luck", "slow_falling"};
        PotionEffectType[] types = new PotionEffectType[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = new EffectType(NamespacedKey.minecraft(names[i]));
        }
        return new StandInRegistry<>(types);
    }

    /** The enchantments (vanilla names). */
    public static StandInRegistry<Enchantment> enchantments() {
        // Lists only these 20 enchantments; vanilla ones such as respiration and loyalty are
        // absent, so get gives null for them here.
        String[] names = {"protection", "fire_protection", "feather_falling", "blast_protection", "thorns",
            "sharpness", "smite", "bane_of_arthropods", "knockback", "fire_aspect", "looting", "efficiency",
            "silk_touch", "unbreaking", "fortune", "power", "punch", "flame", "infinity", "mending"};
        Enchantment[] list = new Enchantment[names.length];
        for (int i = 0; i < names.length; i++) {
            list[i] = new Ench(NamespacedKey.minecraft(names[i]));
        }
        return new StandInRegistry<>(list);
    }

    /** A potion effect type known only by its key. */
    public static final class EffectType extends PotionEffectType {
        private final NamespacedKey key;

        public EffectType(NamespacedKey key) {
            this.key = key;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "PotionEffectType[" + key + "]";
        }
    }

    /** An enchantment known only by its key. */
    public static final class Ench extends Enchantment {
        private final NamespacedKey key;

        public Ench(NamespacedKey key) {
            this.key = key;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "Enchantment[" + key + "]";
        }
    }
}
