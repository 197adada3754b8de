// Stand-in for the Paper server API: the order listeners are called in.
package org.bukkit.event;

/** Listeners are called from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
