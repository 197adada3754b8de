// Stand-in for the Paper server API: one block position; reads and writes go to the world.
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;

/** One block position in a stand-in world. Two blocks at the same place are equal. */
public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    /** A snapshot: a TileState (or Container) for chests, barrels, furnaces and signs. */
    @Override
    public BlockState getState() {
        return world.stateAt(this);
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA;
    }

    @Override
    public byte getLightLevel() {
        return world.lightAt(x, y, z);
    }

    @Override
    public StandInBlock getRelative(BlockFace face) {
        return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public Biome getBiome() {
        // Every block gets its world's one biome, whatever its position, unlike Paper, where the
        // biome is looked up at the block's coordinates.
        return world.getBiome();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getUID(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block[" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "]";
    }
}
