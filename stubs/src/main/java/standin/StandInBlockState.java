// Stand-in for the Paper server API: a snapshot of a plain block.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A snapshot of a block: where it is and what it was when the snapshot was taken. */
public class StandInBlockState implements BlockState {

    private final Block block;
    private final Material type;

    public StandInBlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Material getType() {
        return type;
    }

    public Block getBlock() {
        return block;
    }
}
