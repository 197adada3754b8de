// Stand-in for the Paper server API: an inventory window a player has open.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An inventory window: the inventory shown at the top, who looks at it, and its title. */
public final class StandInInventoryView implements InventoryView {

    private final Inventory top;
    private final HumanEntity player;
    private final Component title;

    public StandInInventoryView(Inventory top, HumanEntity player, Component title) {
        this.top = top;
        this.player = player;
        this.title = title == null ? Component.empty() : title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }


    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Component title() {
        return title;
    }
}
