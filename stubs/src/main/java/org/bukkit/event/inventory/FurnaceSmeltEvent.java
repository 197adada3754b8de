// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.inventory.ItemStack;

public class FurnaceSmeltEvent extends BlockCookEvent {
    public FurnaceSmeltEvent(Block block, ItemStack source, ItemStack result) {
        super(block, source, result);
    }
}
