// Stand-in for the Paper server API: a 16x16 column of a world.
package org.bukkit;

/** A 16x16 column of a world, by chunk coordinates. */
public interface Chunk {
    int getX();
    int getZ();
}
