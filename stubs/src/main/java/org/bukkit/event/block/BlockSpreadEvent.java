// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class BlockSpreadEvent extends BlockFormEvent {
    private final Block source;

    public BlockSpreadEvent(Block block, BlockState newState, Block source) {
        super(block, newState);
        this.source = source;
    }

    public Block getSource() {
        return source;
    }
}
