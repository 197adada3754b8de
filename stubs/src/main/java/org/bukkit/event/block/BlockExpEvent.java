// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockExpEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private int expToDrop;

    public BlockExpEvent(Block block, int expToDrop) {
        super(block);
        this.expToDrop = expToDrop;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public int getExpToDrop() {
        return expToDrop;
    }

    public void setExpToDrop(int exp) {
        this.expToDrop = exp;
    }
}
