// Stand-in for the Paper server API: what an entity holds and wears, kept in slots.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/**
 * What an entity holds and wears. A player's equipment is its inventory's held, armour and off-hand
 * slots; other entities keep six slots of their own. Getters hand out copies, and air for empty.
 */
public final class StandInEquipment implements EntityEquipment {

    private final StandInSlots slots;
    private final StandInPlayerInventory player;
    private final int offHand;
    private final int boots;
    private final int leggings;
    private final int chestplate;
    private final int helmet;

    /** Equipment backed by a player's inventory. */
    public StandInEquipment(StandInPlayerInventory inventory) {
        this.slots = inventory;
        this.player = inventory;
        this.offHand = StandInPlayerInventory.OFF_HAND;
        this.boots = StandInPlayerInventory.BOOTS;
        this.leggings = StandInPlayerInventory.LEGGINGS;
        this.chestplate = StandInPlayerInventory.CHESTPLATE;
        this.helmet = StandInPlayerInventory.HELMET;
    }

    /** Equipment with six slots of its own: main hand, off hand, boots, leggings, chestplate, helmet. */
    public StandInEquipment() {
        this.slots = new StandInInventory(null, 6, null);
        this.player = null;
        this.offHand = 1;
        this.boots = 2;
        this.leggings = 3;
        this.chestplate = 4;
        this.helmet = 5;
    }

    private int mainHand() {
        return player == null ? 0 : player.getHeldItemSlot();
    }

    private ItemStack get(int slot) {
        ItemStack i = slots.getItem(slot);
        return i == null ? new ItemStack(Material.AIR) : i.clone();
    }

    @Override
    public ItemStack getItemInMainHand() {
        return get(mainHand());
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        slots.setItem(mainHand(), item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return get(offHand);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        slots.setItem(offHand, item);
    }

    @Override
    public ItemStack getHelmet() {
        return get(helmet);
    }

    @Override
    public void setHelmet(ItemStack item) {
        slots.setItem(helmet, item);
    }

    @Override
    public ItemStack getChestplate() {
        return get(chestplate);
    }

    @Override
    public void setChestplate(ItemStack item) {
        slots.setItem(chestplate, item);
    }

    @Override
    public ItemStack getLeggings() {
        return get(leggings);
    }

    @Override
    public void setLeggings(ItemStack item) {
        slots.setItem(leggings, item);
    }

    @Override
    public ItemStack getBoots() {
        return get(boots);
    }

    @Override
    public void setBoots(ItemStack item) {
        slots.setItem(boots, item);
    }
}
