// Stand-in for the Paper server API: a snapshot of a block that holds an inventory.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;

/** A snapshot of a chest, barrel or furnace. Its inventory is the block's live inventory. */
public final class StandInContainer extends StandInTileState implements Container {

    StandInContainer(Block block, Material type, StandInWorld.Tile tile) {
        super(block, type, tile);
    }

    @Override
    public Inventory getInventory() {
        return tile.inventory;
    }
}
