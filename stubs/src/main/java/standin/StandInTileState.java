// Stand-in for the Paper server API: a snapshot of a block entity with its persistent data.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;

/**
 * A snapshot of a block entity. Its persistent data is a copy; update() writes the copy back to
 * the block, as long as the block is still the same type.
 */
public class StandInTileState extends StandInBlockState implements TileState {

    final StandInWorld.Tile tile;
    private final StandInDataContainer data;

    StandInTileState(Block block, Material type, StandInWorld.Tile tile) {
        super(block, type);
        this.tile = tile;
        this.data = tile.data.copy();
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean update() {
        if (getBlock().getType() != getType()) {
            return false;
        }
        tile.data.copyFrom(data);
        return true;
    }
}
