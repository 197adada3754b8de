// Stand-in for the Paper server API: a lightning bolt.
package org.bukkit.entity;

/** A lightning bolt. */
public interface LightningStrike extends Entity {
}
