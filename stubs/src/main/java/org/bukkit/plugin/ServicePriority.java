// Stand-in for the Paper server API: which provider of a service wins.
package org.bukkit.plugin;

/** Providers with a higher priority are preferred. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }
