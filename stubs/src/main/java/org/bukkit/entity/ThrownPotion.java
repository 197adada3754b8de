// Stand-in for the Paper server API: a thrown splash potion.
package org.bukkit.entity;

/** A thrown splash potion. */
public interface ThrownPotion extends Projectile {
}
