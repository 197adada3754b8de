// Stand-in for the Paper server API: a scoreboard criterion, known by name.
package standin;

import org.bukkit.scoreboard.Criteria;

/** A scoreboard criterion, known by name (e.g. "dummy"). */
public final class StandInCriteria implements Criteria {

    private final String name;

    public StandInCriteria(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
