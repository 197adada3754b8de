// Stand-in for the Paper server API: one attribute value of one entity.
package standin;

import org.bukkit.attribute.AttributeInstance;

/** One attribute value of one entity. There are no modifiers, so the value is the base value. */
public final class StandInAttribute implements AttributeInstance {

    private double base;

    public StandInAttribute(double base) {
        this.base = base;
    }

    @Override
    public double getValue() {
        return base;
    }


    @Override
    public void setBaseValue(double value) {
        this.base = value;
    }
}
