// Stand-in for the Paper server API: what drives an objective's scores.
package org.bukkit.scoreboard;

import standin.StandInCriteria;

/** What drives an objective's scores. DUMMY scores change only when set. */
public interface Criteria {
    Criteria DUMMY = new StandInCriteria("dummy");
}
