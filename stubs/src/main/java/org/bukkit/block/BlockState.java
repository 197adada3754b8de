// Stand-in for the Paper server API: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;

/** A snapshot of a block. */
public interface BlockState {
    Material getType();
}
