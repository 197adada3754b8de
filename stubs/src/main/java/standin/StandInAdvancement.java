// Stand-in for the Paper server API: an advancement with its criteria.
package standin;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;

/** An advancement: its key and the criteria that complete it. */
public final class StandInAdvancement implements Advancement {

    private final NamespacedKey key;
    private final List<String> criteria;

    /** An advancement needs at least one criterion. */
    public StandInAdvancement(NamespacedKey key, List<String> criteria) {
        if (criteria.isEmpty()) {
            throw new IllegalArgumentException("An advancement needs at least one criterion");
        }
        this.key = key;
        this.criteria = List.copyOf(criteria);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The criteria that complete this advancement. */
    public List<String> criteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "Advancement[" + key + "]";
    }
}
