// Stand-in for the Paper server API: a scoreboard with objectives and teams, kept in memory.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;

/** A scoreboard: objectives by name and teams by name. An entry belongs to at most one team. */
public final class StandInScoreboard implements Scoreboard {

    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    public StandInScoreboard() {
    }

    /** Throws IllegalArgumentException when an objective of that name exists. */
    @Override
    public StandInObjective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (name == null || criteria == null || displayName == null) {
            throw new IllegalArgumentException("name, criteria and display name cannot be null");
        }
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        StandInObjective o = new StandInObjective(this, name, criteria, displayName);
        objectives.put(name, o);
        return o;
    }

    public StandInObjective getObjective(String name) {
        return objectives.get(name);
    }

    /** The objective shown in this slot, or null. */
    public StandInObjective getObjective(DisplaySlot slot) {
        for (StandInObjective o : objectives.values()) {
            if (o.getDisplaySlot() == slot) {
                return o;
            }
        }
        return null;
    }


    @Override
    public StandInTeam getTeam(String teamName) {
        return teams.get(teamName);
    }

    /** Throws IllegalArgumentException when a team of that name exists. */
    @Override
    public StandInTeam registerNewTeam(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Team name cannot be null");
        }
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        StandInTeam t = new StandInTeam(this, name);
        teams.put(name, t);
        return t;
    }


    /** The team this entry (a player name) is in, or null. */
    public StandInTeam getEntryTeam(String entry) {
        for (StandInTeam t : teams.values()) {
            if (t.hasEntry(entry)) {
                return t;
            }
        }
        return null;
    }

    void unregister(StandInObjective o) {
        objectives.remove(o.getName());
    }

    void unregister(StandInTeam t) {
        teams.remove(t.getName());
    }

    /** Only one objective at a time is shown in a slot. */
    void clearSlot(DisplaySlot slot, StandInObjective keep) {
        for (StandInObjective o : objectives.values()) {
            if (o != keep && o.getDisplaySlot() == slot) {
                o.dropSlot();
            }
        }
    }
}
