// Stand-in for the Paper server API: a biome, known by its key.
package org.bukkit.block;

import org.bukkit.Keyed;

/** A biome, known by its key. */
public interface Biome extends Keyed {
}
