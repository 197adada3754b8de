// Stand-in for the Paper server API: a team, kept in memory.
package standin;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.scoreboard.Team;

/** A team: its entries (player names), prefix, suffix and whether members may hurt each other. */
public final class StandInTeam implements Team {

    private final StandInScoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private boolean friendlyFire = true;
    private boolean registered = true;

    StandInTeam(StandInScoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    private void check() {
        if (!registered) {
            throw new IllegalStateException("Unregistered scoreboard component");
        }
    }

    /**
     * Unlike the server's team, which throws IllegalStateException once unregistered, this stub's
     * getName, hasEntry, prefix and suffix skip check() and still answer after unregister.
     */
    public String getName() {
        return name;
    }

    @Override
    public void unregister() {
        check();
        registered = false;
        board.unregister(this);
    }

    /** Adds the player's name; a name leaves any other team of the same scoreboard first. */
    @Override
    public void addPlayer(OfflinePlayer player) {
        addEntry(player.getName());
    }

    public void addEntry(String entry) {
        check();
        if (entry == null) {
            throw new IllegalArgumentException("Entry cannot be null");
        }
        StandInTeam old = board.getEntryTeam(entry);
        if (old != null && old != this) {
            old.entries.remove(entry);
        }
        entries.add(entry);
    }

    @Override
    public boolean removePlayer(OfflinePlayer player) {
        check();
        return entries.remove(player.getName());
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }


    public Component prefix() {
        return prefix;
    }

    @Override
    public void prefix(Component prefix) {
        check();
        this.prefix = prefix == null ? Component.empty() : prefix;
    }

    public Component suffix() {
        return suffix;
    }

    @Override
    public void suffix(Component suffix) {
        check();
        this.suffix = suffix == null ? Component.empty() : suffix;
    }


    @Override
    public void setAllowFriendlyFire(boolean enabled) {
        check();
        this.friendlyFire = enabled;
    }
}
