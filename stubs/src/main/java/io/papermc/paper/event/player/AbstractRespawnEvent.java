// Stand-in for the Paper server API: base event that keeps the shared state in fields.
package io.papermc.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractRespawnEvent extends PlayerEvent {
    protected Location respawnLocation;
    private final boolean bedSpawn;

    public AbstractRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }
}
