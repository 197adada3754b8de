// Stand-in for the Paper server API: one block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block position in a world; reads and writes go to the world. */
public interface Block {
    Material getType();
    void setType(Material type);
    BlockState getState();
    World getWorld();
    Location getLocation();
    int getX();
    int getY();
    int getZ();
    boolean isLiquid();
    byte getLightLevel();
    Block getRelative(BlockFace face);
    Biome getBiome();
}
