// Stand-in for the Paper server API: hands out the main scoreboard and new ones.
package standin;

import org.bukkit.scoreboard.ScoreboardManager;

/** Hands out the one main scoreboard and new empty ones. */
public final class StandInScoreboardManager implements ScoreboardManager {

    private final StandInScoreboard main = new StandInScoreboard();

    public StandInScoreboardManager() {
    }

    @Override
    public StandInScoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public StandInScoreboard getNewScoreboard() {
        return new StandInScoreboard();
    }
}
