// Stand-in for the Paper server API: one attribute of one entity.
package org.bukkit.attribute;

/** One attribute of one entity. */
public interface AttributeInstance {
    double getValue();
    void setBaseValue(double value);
}
