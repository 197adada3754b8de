// Stand-in for the Paper server API: something that can own tamed animals.
package org.bukkit.entity;

/** Something that can own tamed animals. */
public interface AnimalTamer {
}
