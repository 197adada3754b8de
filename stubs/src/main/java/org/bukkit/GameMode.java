// Stand-in for the Paper server API: the game modes a player can be in.
package org.bukkit;

/** The game modes a player can be in. */
public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
