// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockExpEvent;

public class FurnaceExtractEvent extends BlockExpEvent {
    private final Player player;

    public FurnaceExtractEvent(Block block, int expToDrop, Player player) {
        super(block, expToDrop);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
