// Stand-in for the Paper server API: one player's progress on one advancement.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.advancement.AdvancementProgress;

/** Which criteria of one advancement a player has been awarded. */
public final class StandInAdvancementProgress implements AdvancementProgress {

    private final List<String> criteria;
    private final Set<String> awarded = new LinkedHashSet<>();

    public StandInAdvancementProgress(StandInAdvancement advancement) {
        this.criteria = advancement.criteria();
    }

    @Override
    public boolean isDone() {
        return awarded.containsAll(criteria);
    }

    /** Gives false when the criterion is unknown or was already awarded. */
    @Override
    public boolean awardCriteria(String name) {
        return criteria.contains(name) && awarded.add(name);
    }

    /** Gives false when the criterion was not awarded. */
    @Override
    public boolean revokeCriteria(String name) {
        return awarded.remove(name);
    }

    @Override
    public Collection<String> getRemainingCriteria() {
        List<String> left = new ArrayList<>(criteria);
        left.removeAll(awarded);
        return left;
    }

    @Override
    public Collection<String> getAwardedCriteria() {
        return new ArrayList<>(awarded);
    }
}
