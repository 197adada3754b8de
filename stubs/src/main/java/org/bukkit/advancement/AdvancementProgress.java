// Stand-in for the Paper server API: one player's progress on one advancement.
package org.bukkit.advancement;

import java.util.Collection;

/** One player's progress on one advancement: which criteria are awarded. */
public interface AdvancementProgress {
    boolean isDone();
    boolean awardCriteria(String criteria);
    boolean revokeCriteria(String criteria);
    Collection<String> getRemainingCriteria();
    Collection<String> getAwardedCriteria();
}
