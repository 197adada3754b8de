// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Action action;
    private final EquipmentSlot hand;
    private final Block clickedBlock;
    private final ItemStack item;
    private final BlockFace blockFace;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, EquipmentSlot hand, Block clickedBlock, ItemStack item, BlockFace blockFace) {
        super(player);
        this.action = action;
        this.hand = hand;
        this.clickedBlock = clickedBlock;
        this.item = item;
        this.blockFace = blockFace;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public Action getAction() {
        return action;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public ItemStack getItem() {
        return item;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    /**
     * A plain flag in this stub; in Bukkit, setCancelled denies both clicked-block and
     * item-in-hand use, and isCancelled checks the block result.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
