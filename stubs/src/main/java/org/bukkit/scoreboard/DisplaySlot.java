// Stand-in for the Paper server API: where an objective is shown.
package org.bukkit.scoreboard;

/** Where an objective is shown. */
public enum DisplaySlot { PLAYER_LIST, SIDEBAR, BELOW_NAME }
