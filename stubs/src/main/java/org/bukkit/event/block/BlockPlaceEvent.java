// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Block blockAgainst;
    private final ItemStack itemInHand;
    private boolean cancelled;

    /**
     * The constructor takes no replaced block state, hand or build flag, unlike Bukkit, which also
     * offers getBlockReplacedState, getHand and canBuild.
     */
    public BlockPlaceEvent(Block block, Player player, Block blockAgainst, ItemStack itemInHand) {
        super(block);
        this.player = player;
        this.blockAgainst = blockAgainst;
        this.itemInHand = itemInHand;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockAgainst() {
        return blockAgainst;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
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
