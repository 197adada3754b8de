// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public ChunkUnloadEvent(World world, Chunk chunk) {
        super(world, chunk);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
