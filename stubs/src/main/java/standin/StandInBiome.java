// Stand-in for the Paper server API: a biome, known by its key.
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;

/** A biome, known by its key. */
public final class StandInBiome implements Biome {

    private final NamespacedKey key;

    public StandInBiome(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBiome b && b.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Biome[" + key + "]";
    }
}
