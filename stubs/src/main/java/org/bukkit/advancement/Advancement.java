// Stand-in for the Paper server API: an advancement, known by its key.
package org.bukkit.advancement;

import org.bukkit.Keyed;

/** An advancement, known by its key. */
public interface Advancement extends Keyed {
}
