// Stand-in for the Paper server API: an entity that can be ridden, such as a boat.
package org.bukkit.entity;

/** An entity that can be ridden, such as a boat. */
public interface Vehicle extends Entity {
}
