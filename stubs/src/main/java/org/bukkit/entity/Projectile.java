// Stand-in for the Paper server API: a flying projectile.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A flying projectile, such as an arrow. */
public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
