// Stand-in for the Paper server API: hands out scoreboards.
package org.bukkit.scoreboard;

/** Hands out the server's main scoreboard and new empty ones. */
public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
    Scoreboard getNewScoreboard();
}
