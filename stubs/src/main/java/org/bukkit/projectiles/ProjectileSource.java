// Stand-in for the Paper server API: something that can shoot projectiles.
package org.bukkit.projectiles;

/** Something that can shoot projectiles, such as a living entity. */
public interface ProjectileSource {
}
