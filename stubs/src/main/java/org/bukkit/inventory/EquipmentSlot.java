// Stand-in for the Paper server API: the equipment slots of an entity.
package org.bukkit.inventory;

/** The equipment slots of an entity. */
public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }
