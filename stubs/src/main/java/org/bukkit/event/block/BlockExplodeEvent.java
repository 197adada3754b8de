// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<Block> blockList;
    private float yield;
    private boolean cancelled;

    public BlockExplodeEvent(Block block, List<Block> blockList, float yield) {
        super(block);
        // The list is copied, unlike Bukkit, which keeps the given list, so listener edits to
        // blockList() don't reach the caller's list.
        this.blockList = new ArrayList<>(blockList);
        this.yield = yield;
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

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
