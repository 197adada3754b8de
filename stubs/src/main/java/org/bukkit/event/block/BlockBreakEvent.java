// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent extends BlockExpEvent implements Cancellable {
    private final Player player;
    private boolean dropItems;
    private boolean cancelled;

    /**
     * Takes the experience and the drop flag as arguments, unlike Bukkit, which takes only the
     * block and player and starts with no experience and drops on.
     */
    public BlockBreakEvent(Block block, int expToDrop, Player player, boolean dropItems) {
        super(block, expToDrop);
        this.player = player;
        this.dropItems = dropItems;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isDropItems() {
        return dropItems;
    }

    public void setDropItems(boolean dropItems) {
        this.dropItems = dropItems;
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
