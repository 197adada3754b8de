// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.player;

import io.papermc.paper.event.player.AbstractRespawnEvent;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends AbstractRespawnEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn) {
        super(player, respawnLocation, bedSpawn);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Unlike Paper, this accepts a null location or one with no world.
     */
    public void setRespawnLocation(Location respawnLocation) {
        this.respawnLocation = respawnLocation;
    }
}
