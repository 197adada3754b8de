// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

public class WorldSaveEvent extends WorldEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public WorldSaveEvent(World world) {
        super(world);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
