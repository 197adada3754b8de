// Stand-in for the Paper server API: a player known only by id (and maybe name), not online.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player who is not online: known by id, and by name when the server has seen them. */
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

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInOfflinePlayer p && p.id.equals(id);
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
