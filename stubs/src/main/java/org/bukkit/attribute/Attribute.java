// Stand-in for the Paper server API: entity attributes.
package org.bukkit.attribute;

/** Entity attributes. */
public enum Attribute { MAX_HEALTH }
