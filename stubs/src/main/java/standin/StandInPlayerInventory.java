// Stand-in for the Paper server API: a player's inventory kept in memory.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory: 41 slots. 0-8 are the hot bar and 9-35 the rest of the storage; then 36
 * boots, 37 leggings, 38 chestplate, 39 helmet and 40 the off hand. addItem fills storage only.
 */
public final class StandInPlayerInventory extends StandInSlots implements PlayerInventory {

    public static final int BOOTS = 36;
    public static final int LEGGINGS = 37;
    public static final int CHESTPLATE = 38;
    public static final int HELMET = 39;
    public static final int OFF_HAND = 40;

    private int heldSlot;

    public StandInPlayerInventory(HumanEntity holder) {
        super(holder, 41, 36, Component.text("Inventory"));
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    /** The hot-bar slot (0-8) the player holds. */
    public int getHeldItemSlot() {
        return heldSlot;
    }


    @Override
    public String toString() {
        return "PlayerInventory[" + getHolder().getName() + "]";
    }
}
