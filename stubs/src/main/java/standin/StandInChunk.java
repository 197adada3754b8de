// Stand-in for the Paper server API: a chunk of a world, by chunk coordinates.
package standin;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.World;

/** A 16x16 column of a world, by chunk coordinates (block coordinate >> 4). */
public final class StandInChunk implements Chunk {

    private final World world;
    private final int x;
    private final int z;

    public StandInChunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, z);
    }

    @Override
    public String toString() {
        return "Chunk[" + (world == null ? null : world.getName()) + " " + x + "," + z + "]";
    }
}
