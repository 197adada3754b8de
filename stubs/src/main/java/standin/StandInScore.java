// Stand-in for the Paper server API: one entry's score, read from and written to its objective.
package standin;

import org.bukkit.scoreboard.Score;

/** One entry's score in an objective. */
public final class StandInScore implements Score {

    private final StandInObjective objective;
    private final String entry;

    StandInScore(StandInObjective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }


    /** The score, or 0 when none is set. */
    public int getScore() {
        Integer s = objective.scoreOf(entry);
        return s == null ? 0 : s;
    }


    @Override
    public void setScore(int score) {
        objective.setScoreOf(entry, score);
    }
}
