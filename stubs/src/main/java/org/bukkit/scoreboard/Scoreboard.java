// Stand-in for the Paper server API: a scoreboard with objectives and teams.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/** A scoreboard: objectives with scores, and teams. */
public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Team getTeam(String teamName);
    Team registerNewTeam(String name);
}
