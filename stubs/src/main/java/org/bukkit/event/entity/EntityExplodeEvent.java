// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<Block> blockList;
    private float yield;
    private final Location location;
    private boolean cancelled;

    public EntityExplodeEvent(Entity entity, List<Block> blockList, float yield, Location location) {
        super(entity);
        // Copies the list, so later edits to the passed list don't show here; Paper keeps that
        // list itself.
        this.blockList = new ArrayList<>(blockList);
        this.yield = yield;
        this.location = location;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public List<Block> blockList() {
        return blockList;
    }

    public float getYield() {
        return yield;
    }

    public void setYield(float yield) {
        this.yield = yield;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
