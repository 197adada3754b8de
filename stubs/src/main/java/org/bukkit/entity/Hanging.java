// Stand-in for the Paper server API: an entity hanging on a wall, such as a painting.
package org.bukkit.entity;

/** An entity hanging on a wall, such as a painting. */
public interface Hanging extends Entity {
}
