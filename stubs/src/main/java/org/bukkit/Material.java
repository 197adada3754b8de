// Stand-in for the Paper server API: a sample of block and item materials.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A sample of common materials. Each constant says whether it is a block, an item and solid. */
public enum Material {
    AIR(Kind.BLOCK, 0, 64),
    STONE(Kind.SOLID_BLOCK, 0, 64),
    GRASS_BLOCK(Kind.SOLID_BLOCK, 0, 64),
    DIRT(Kind.SOLID_BLOCK, 0, 64),
    COBBLESTONE(Kind.SOLID_BLOCK, 0, 64),
    BEDROCK(Kind.SOLID_BLOCK, 0, 64),
    SAND(Kind.SOLID_BLOCK, 0, 64),
    GRAVEL(Kind.SOLID_BLOCK, 0, 64),
    OAK_LOG(Kind.SOLID_BLOCK, 0, 64),
    OAK_PLANKS(Kind.SOLID_BLOCK, 0, 64),
    OAK_LEAVES(Kind.SOLID_BLOCK, 0, 64),
    GLASS(Kind.SOLID_BLOCK, 0, 64),
    OBSIDIAN(Kind.SOLID_BLOCK, 0, 64),
    COAL_ORE(Kind.SOLID_BLOCK, 0, 64),
    IRON_ORE(Kind.SOLID_BLOCK, 0, 64),
    DIAMOND_ORE(Kind.SOLID_BLOCK, 0, 64),
    CRAFTING_TABLE(Kind.SOLID_BLOCK, 0, 64),
    FURNACE(Kind.SOLID_BLOCK, 0, 64),
    CHEST(Kind.SOLID_BLOCK, 0, 64),
    BARREL(Kind.SOLID_BLOCK, 0, 64),
    BARRIER(Kind.SOLID_BLOCK, 0, 64),
    TORCH(Kind.PLACEABLE, 0, 64),
    OAK_SIGN(Kind.PLACEABLE, 0, 16),
    SHORT_GRASS(Kind.PLACEABLE, 0, 64),
    DANDELION(Kind.PLACEABLE, 0, 64),
    WATER(Kind.BLOCK, 0, 64),
    LAVA(Kind.BLOCK, 0, 64),
    FIRE(Kind.BLOCK, 0, 64),
    COAL(Kind.ITEM, 0, 64),
    IRON_INGOT(Kind.ITEM, 0, 64),
    GOLD_INGOT(Kind.ITEM, 0, 64),
    DIAMOND(Kind.ITEM, 0, 64),
    EMERALD(Kind.ITEM, 0, 64),
    STICK(Kind.ITEM, 0, 64),
    PAPER(Kind.ITEM, 0, 64),
    BOOK(Kind.ITEM, 0, 64),
    APPLE(Kind.ITEM, 0, 64),
    BREAD(Kind.ITEM, 0, 64),
    COOKED_BEEF(Kind.ITEM, 0, 64),
    ARROW(Kind.ITEM, 0, 64),
    ENDER_PEARL(Kind.ITEM, 0, 16),
    BUCKET(Kind.ITEM, 0, 16),
    WATER_BUCKET(Kind.ITEM, 0, 1),
    COMPASS(Kind.ITEM, 0, 64),
    CLOCK(Kind.ITEM, 0, 64),
    BOW(Kind.ITEM, 384, 1),
    SHIELD(Kind.ITEM, 336, 1),
    WOODEN_SWORD(Kind.ITEM, 59, 1),
    IRON_SWORD(Kind.ITEM, 250, 1),
    DIAMOND_SWORD(Kind.ITEM, 1561, 1),
    IRON_PICKAXE(Kind.ITEM, 250, 1),
    DIAMOND_PICKAXE(Kind.ITEM, 1561, 1),
    DIAMOND_HELMET(Kind.ITEM, 363, 1),
    DIAMOND_CHESTPLATE(Kind.ITEM, 528, 1),
    DIAMOND_LEGGINGS(Kind.ITEM, 495, 1),
    DIAMOND_BOOTS(Kind.ITEM, 429, 1);

    /** What a material is: only a block, only an item, a placeable non-solid item, or a solid block item. */
    private enum Kind {
        BLOCK(true, false, false),
        ITEM(false, true, false),
        PLACEABLE(true, true, false),
        SOLID_BLOCK(true, true, true);

        final boolean block;
        final boolean item;
        final boolean solid;

        Kind(boolean block, boolean item, boolean solid) {
            this.block = block;
            this.item = item;
            this.solid = solid;
        }
    }

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) {
            BY_NAME.put(m.name(), m);
        }
    }

    private final Kind kind;
    private final short maxDurability;
    private final int maxStackSize;

    Material(Kind kind, int maxDurability, int maxStackSize) {
        this.kind = kind;
        this.maxDurability = (short) maxDurability;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return kind.item;
    }

    public boolean isBlock() {
        return kind.block;
    }

    public boolean isSolid() {
        return kind.solid;
    }

    /** None of these constants is a pre-1.13 legacy name. */
    public boolean isLegacy() {
        return false;
    }

    /** How much damage the item takes before it breaks; 0 for items that do not wear out. */
    public short getMaxDurability() {
        return maxDurability;
    }

    /** How many of this item fit in one stack. */
    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Finds a material by name in any case, with spaces for underscores and an optional
     * "minecraft:" prefix, e.g. "Diamond Sword" or "minecraft:diamond_sword". Gives null when
     * none matches.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String s = name.strip();
        if (s.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            s = s.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        s = s.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(s);
    }
}
