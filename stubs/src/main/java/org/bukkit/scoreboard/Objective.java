// Stand-in for the Paper server API: a named set of scores on a scoreboard.
package org.bukkit.scoreboard;

/** A named set of scores on a scoreboard. */
public interface Objective {
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
}
