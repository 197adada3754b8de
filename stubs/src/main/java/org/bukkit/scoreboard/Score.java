// Stand-in for the Paper server API: one entry's score in an objective.
package org.bukkit.scoreboard;

/** One entry's score in an objective. */
public interface Score {
    void setScore(int score);
}
