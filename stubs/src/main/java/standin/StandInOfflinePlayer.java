// Stand-in for the Paper server API: a player known only by id (and maybe name), not seen on this start.
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player not seen on this start: known by id, and by name when the server has seen them. */
public final class StandInOfflinePlayer implements OfflinePlayer {

    private final UUID id;
    private final String name;
    private final boolean playedBefore;
    private final boolean op;

    /** A player the server has never seen: no name, never played, not op. */
    public StandInOfflinePlayer(UUID id) {
        this(id, null, false, false);
    }

    /** name may be null for a player the server has never seen. */
    public StandInOfflinePlayer(UUID id, String name, boolean playedBefore, boolean op) {
        this.id = id;
        this.name = name;
        this.playedBefore = playedBefore;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /** True while a player with this id is online. */
    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    /** The player online now with this id, or null. */
    @Override
    public Player getPlayer() {
        return Bukkit.getPlayer(id);
    }

    /** Equal to any player with the same id, online or not. */
    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && p.getUniqueId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "OfflinePlayer[" + (name == null ? id : name) + "]";
    }
}
