// Stand-in for the Paper server API: a dropped item entity.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public final class StandInItem extends StandInEntity implements Item {

    private ItemStack stack;

    public StandInItem(UUID id, Location location, ItemStack stack) {
        super(EntityType.ITEM, id, location);
        this.stack = stack.clone();
    }

    /** A copy of the stack lying there. */
    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

}
