// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockPistonRetractEvent extends BlockPistonEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<Block> blocks;

    public BlockPistonRetractEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = new ArrayList<>(blocks);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
