// Stand-in for the Paper server API: marks a class that holds event handlers.
package org.bukkit.event;

/** Marker for objects that receive events. */
public interface Listener {
}
