// Stand-in for the Paper server API: a stack of items of one material.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

/** A stack of items of one material, with optional extra data (name, lore, enchantments...). */
public class ItemStack implements Cloneable {

    /** Marks the stand-in's byte form of an item (version 1). */
    private static final int FORMAT = 0x56584931;

    private Material type;
    private int amount;
    /** Null while the item has no extra data. */
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** How many of these fit in one stack. */
    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the item's extra data (edit it, then give it back with setItemMeta), or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StandInItemMeta() : meta.copy();
    }

    /** Stores a copy of the given data; null removes all extra data. Air cannot take data. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof StandInItemMeta m)) {
            throw new IllegalArgumentException("Unknown item meta " + itemMeta.getClass().getName());
        }
        if (type.isAir()) {
            return false;
        }
        meta = m.isEmpty() ? null : m.copy();
        return true;
    }

    /** Adds an enchantment at any level, without checking that it suits the item. */
    public void addUnsafeEnchantment(Enchantment ench, int level) {
        if (ench == null) {
            throw new IllegalArgumentException("Enchantment cannot be null");
        }
        if (meta == null) {
            meta = new StandInItemMeta();
        }
        meta.addEnchant(ench, level);
    }

    /** The enchantments and their levels; the map cannot be changed. */
    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /**
     * The item as bytes: material, amount and extra data. Air cannot be written, as in Paper.
     * deserializeBytes reads it back.
     */
    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) {
            throw new IllegalArgumentException("Cannot serialize an empty item");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) {
                meta.write(out);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads an item written by serializeAsBytes; throws IllegalArgumentException for bad bytes. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readInt() != FORMAT) {
                throw new IOException("unknown format");
            }
            String name = in.readUTF();
            Material type = Material.matchMaterial(name);
            if (type == null) {
                throw new IOException("unknown material " + name);
            }
            ItemStack item = new ItemStack(type, in.readInt());
            if (in.readBoolean()) {
                StandInItemMeta m = StandInItemMeta.read(in);
                item.meta = m.isEmpty() ? null : m;
            }
            if (in.read() != -1) {
                throw new IOException("trailing bytes");
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized item: " + e.getMessage(), e);
        }
    }

    /** Whether the other stack is the same item (material and extra data), whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack i && i.amount == amount && isSimilar(i);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
