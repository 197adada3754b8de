/*
 * Registers script expressions, a console global and several changers that read and modify live
 * server objects: players, worlds, nearby entities, blocks, item stacks, inventories and
 * persistent data. Each registered lambda evaluates its argument expressions against the current
 * frame, and each changer also receives a ChangeMode and the assigned value. The helpers d and s
 * coerce evaluated arguments to doubles and text. inv resolves an inventory from several kinds of
 * owner. pdGet and pdSet store every value as an encoded string under a key in the "vextent"
 * namespace. The PaperState given to register supplies the entity search radius cap and the last
 * spawned entity.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.ast.ChangeMode;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;
import dev.sytevel.vextent.core.vars.Serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.PersistentDataType;

/** Expressions over live Bukkit objects. */
final class PaperExpressions {

    private PaperExpressions() {}

    /**
     * Anything that is not a Number, null included, becomes 0. A missing radius or count therefore
     * acts as zero instead of failing.
     */
    private static double d(Object o) { return o instanceof Number n ? n.doubleValue() : 0D; }

    /**
     * Null maps to the empty string, so callers such as key() and Text.color always receive a
     * string.
     */
    private static String s(Object o) { return o == null ? "" : Values.toText(o); }

    /** The inventory behind some inventory owner. */
    static Inventory inv(Object owner) {
        // Checks run in order: an Inventory passes through, a block counts only when its current
        // state is a Container, and then any InventoryHolder. Anything else, null included, falls
        // through to the type error.
        if (owner instanceof Inventory inv) return inv;
        if (owner instanceof Block b && b.getState() instanceof Container c) return c.getInventory();
        if (owner instanceof InventoryHolder holder) return holder.getInventory();
        throw VextentException.type("Cannot get an inventory from " + Types.describe(owner) + ".",
                "Use a player, an entity with an inventory, or a container block such as a chest.");
    }

    // --- persistent data ---

    private static NamespacedKey key(String name) {
        // Lowercases the name and replaces every character outside a-z, 0-9, '.', '_', '/' and '-'
        // with '_', so "My Key!" becomes "my_key_". Distinct names can map to one key, as "a b"
        // and "a_b" both do.
        String clean = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._/-]", "_");
        // The replacement keeps the length, so only an empty name reaches this check.
        if (clean.isEmpty()) throw VextentException.runtime("Persistent data keys cannot be empty.", null);
        return new NamespacedKey("vextent", clean);
    }

    /**
     * Reads the string stored under the normalized key and decodes it with Serializer. A missing
     * key, or an item without meta, yields null. A block without a TileState, or an owner of an
     * unsupported kind, throws.
     */
    private static Object pdGet(Object owner, String name) {
        String raw;
        if (owner instanceof ItemStack item) {
            ItemMeta meta = item.getItemMeta();
            raw = meta == null ? null : meta.getPersistentDataContainer().get(key(name), PersistentDataType.STRING);
        } else if (owner instanceof Block block) {
            if (!(block.getState() instanceof TileState state)) throw VextentException.runtime(
                    "This block cannot store persistent data.", "Only blocks with a block entity (chests, signs, furnaces...) can.");
            raw = state.getPersistentDataContainer().get(key(name), PersistentDataType.STRING);
        } else if (owner instanceof PersistentDataHolder holder) {
            raw = holder.getPersistentDataContainer().get(key(name), PersistentDataType.STRING);
        } else {
            throw VextentException.type("Persistent data is not available on " + Types.describe(owner) + ".",
                    "Use a player, entity, world, item or block.");
        }
        return raw == null ? null : Serializer.decode(raw);
    }

    /**
     * A null value means remove the key. Encoding happens before the owner is inspected, so an
     * unencodable value throws before anything is changed.
     */
    private static void pdSet(Object owner, String name, Object value) {
        String encoded = null;
        if (value != null) {
            encoded = Serializer.encode(value);
            if (encoded == null) throw VextentException.runtime(
                    "A " + Types.describe(value) + " cannot be stored as persistent data.",
                    "Store texts, numbers, booleans, uuids, locations, items or lists and maps of those.");
        }
        NamespacedKey k = key(name);
        if (owner instanceof ItemStack item) {
            ItemMeta meta = item.getItemMeta();
            // An item that has no meta is left unchanged, without an error.
            if (meta == null) return;
            if (encoded == null) meta.getPersistentDataContainer().remove(k);
            else meta.getPersistentDataContainer().set(k, PersistentDataType.STRING, encoded);
            // Bukkit's getItemMeta hands out a copy, so the edit only reaches the item once the
            // meta is set back.
            item.setItemMeta(meta);
        } else if (owner instanceof Block block) {
            if (!(block.getState() instanceof TileState state)) throw VextentException.runtime(
                    "This block cannot store persistent data.", null);
            if (encoded == null) state.getPersistentDataContainer().remove(k);
            else state.getPersistentDataContainer().set(k, PersistentDataType.STRING, encoded);
            // The TileState is a snapshot of the block, and update() writes the changed container
            // back to the world.
            state.update();
        } else if (owner instanceof PersistentDataHolder holder) {
            if (encoded == null) holder.getPersistentDataContainer().remove(k);
            else holder.getPersistentDataContainer().set(k, PersistentDataType.STRING, encoded);
        } else {
            throw VextentException.type("Persistent data is not available on " + Types.describe(owner) + ".", null);
        }
    }

    // --- registration ---

    private static List<Object> nearby(Frame f, PaperState st, Location c, double radius, boolean playersOnly) {
        double capped = Math.min(radius, st.maxEntityRadius); // cap before any work happens
        List<Object> out = new ArrayList<>();
        // A null location, or one without a world, has nothing near it.
        if (c == null || c.getWorld() == null) return out;
        for (Entity e : c.getWorld().getNearbyEntities(c, capped, capped, capped)) {
            if (playersOnly && !(e instanceof Player)) continue;
            // Compares squared distances, which avoids a square root for each entity.
            if (e.getLocation().distanceSquared(c) <= capped * capped) out.add(e);
        }
        return out;
    }

    static void register(Registry r, PaperState st) {
        // Copies the online players into a new list, so scripts get a separate list rather than
        // Bukkit's collection.
        r.expr("(all|online) players", Types.LIST, (f, a) -> new ArrayList<>(Bukkit.getOnlinePlayers())).main();
        // getPlayerExact matches the full name of an online player and returns null otherwise.
        r.expr("player named %text%", PaperTypes.PLAYER, (f, a) -> Bukkit.getPlayerExact(s(a[0].eval(f)))).main();
        // Returns null for a name the server has no cached profile for.
        r.expr("offline player named %text%", PaperTypes.OFFLINE,
                (f, a) -> Bukkit.getOfflinePlayerIfCached(s(a[0].eval(f)))).main();
        r.expr("world named %text%", PaperTypes.WORLD, (f, a) -> Bukkit.getWorld(s(a[0].eval(f)))).main();
        r.expr("all worlds", Types.LIST, (f, a) -> new ArrayList<>(Bukkit.getWorlds())).main();
        r.expr("all entities in %world%", Types.LIST, (f, a) -> new ArrayList<>(((World) a[0].eval(f)).getEntities()))
                .main();
        r.expr("entities within %number% blocks of %location%", Types.LIST,
                (f, a) -> nearby(f, st, (Location) a[1].eval(f), d(a[0].eval(f)), false)).main();
        r.expr("players within %number% blocks of %location%", Types.LIST,
                (f, a) -> nearby(f, st, (Location) a[1].eval(f), d(a[0].eval(f)), true)).main();
        // Returns whatever entity PaperState last recorded, which is null before anything is
        // recorded.
        r.expr("last spawned entity", PaperTypes.ENTITY, (f, a) -> st.lastSpawned);

        r.expr("block at %location%", PaperTypes.BLOCK, (f, a) -> {
            Location loc = (Location) a[0].eval(f);
            return loc == null || loc.getWorld() == null ? null : loc.getBlock();
        }).main().changer((f, a, mode, v) -> {
            Location loc = (Location) a[0].eval(f);
            if (loc == null || loc.getWorld() == null) return;
            Block b = loc.getBlock();
            if (mode == ChangeMode.SET) {
                // SET accepts a Material, the type of an ItemStack or the type of another Block.
                // The material must be placeable as a block, so "set block at loc to stone" works
                // but an item-only material throws.
                Material m = v instanceof Material mm ? mm
                        : v instanceof ItemStack i ? i.getType()
                        : v instanceof Block blk ? blk.getType() : null;
                if (m == null || !m.isBlock()) throw VextentException.type(
                        "Expected a block material but received " + Types.describe(v) + ".",
                        "Example: set block at {loc} to stone");
                b.setType(m);
            } else b.setType(Material.AIR);
        });
        r.expr("highest block at %location%", PaperTypes.BLOCK, (f, a) -> {
            Location loc = (Location) a[0].eval(f);
            return loc == null || loc.getWorld() == null ? null : loc.getWorld().getHighestBlockAt(loc);
        }).main();
        r.expr("distance between %location% and %location%", Types.NUMBER, (f, a) -> {
            Location l1 = (Location) a[0].eval(f);
            Location l2 = (Location) a[1].eval(f);
            // Locations in different worlds, or a null location, yield null here instead of
            // throwing.
            return l1 == null || l2 == null || l1.getWorld() != l2.getWorld() ? null : l1.distance(l2);
        });

        // items
        r.expr("%number% [of] %material%", PaperTypes.ITEM, (f, a) -> {
            Material m = (Material) a[1].eval(f);
            if (m == null || !m.isItem()) throw VextentException.type(
                    (m == null ? "nothing" : m.name().toLowerCase(Locale.ROOT).replace('_', ' ')) + " is not an item.", null);
            // The amount is clamped to 1..99 and then truncated: 0 gives 1, 150 gives 99 and 2.7
            // gives 2.
            return new ItemStack(m, (int) Math.max(1, Math.min(99, d(a[0].eval(f)))));
        });
        r.expr("%item% named %text%", PaperTypes.ITEM, (f, a) -> {
            // Works on a clone, so the item passed in is never modified. The lore and enchantment
            // expressions below do the same.
            ItemStack it = ((ItemStack) a[0].eval(f)).clone();
            ItemMeta meta = it.getItemMeta();
            // Items whose meta is null come back as an unchanged clone.
            if (meta != null) { meta.displayName(Text.color(s(a[1].eval(f)))); it.setItemMeta(meta); }
            return it;
        });
        r.expr("%item% with lore %texts%", PaperTypes.ITEM, (f, a) -> {
            ItemStack it = ((ItemStack) a[0].eval(f)).clone();
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                List<Component> lore = new ArrayList<>();
                // Each element of the list becomes one colored line, and the result replaces any
                // existing lore.
                for (Object line : Values.list(a[1].eval(f))) lore.add(Text.color(s(line)));
                meta.lore(lore); it.setItemMeta(meta);
            }
            return it;
        });
        r.expr("%item% enchanted with %enchantment% [level %integer%]", PaperTypes.ITEM, (f, a) -> {
            ItemStack it = ((ItemStack) a[0].eval(f)).clone();
            Enchantment ench = (Enchantment) a[1].eval(f);
            // The level defaults to 1 when omitted and is clamped to 1..255, so 300 becomes 255.
            // addUnsafeEnchantment applies the level without Bukkit's normal level and item
            // checks.
            int level = a[2] == null ? 1 : (int) Math.max(1, Math.min(255, d(a[2].eval(f))));
            it.addUnsafeEnchantment(ench, level);
            return it;
        });

        // inventories
        r.expr("(inventory|inv) of %object%", PaperTypes.INVENTORY, (f, a) -> inv(a[0].eval(f))).main()
                .changer((f, a, mode, v) -> {
                    // Non-item values and air stacks are dropped, and the rest are cloned, so the
                    // script's own stacks are never placed into the inventory.
                    Inventory inv = inv(a[0].eval(f));
                    List<ItemStack> items = new ArrayList<>();
                    if (v != null) for (Object o : Values.list(v))
                        if (o instanceof ItemStack i && !i.getType().isAir()) items.add(i.clone());
                    switch (mode) {
                        case ADD -> { for (ItemStack i : items) inv.addItem(i); }
                        case REMOVE -> { for (ItemStack i : items) inv.removeItem(i); }
                        // SET clears the inventory before adding. Every mode other than ADD,
                        // REMOVE and SET just clears it.
                        case SET -> { inv.clear(); for (ItemStack i : items) inv.addItem(i); }
                        default -> inv.clear();
                    }
                });
        r.expr("slot %integer% of %inventory%", PaperTypes.ITEM, (f, a) -> {
            Inventory inv = (Inventory) a[1].eval(f);
            // The slot number is truncated toward zero, so 3.9 reads slot 3. An out-of-range slot
            // reads as null but throws when written.
            int slot = (int) d(a[0].eval(f));
            if (slot < 0 || slot >= inv.getSize()) return null;
            ItemStack it = inv.getItem(slot);
            // A null or air slot reads as null.
            return it == null || it.getType().isAir() ? null : it;
        }).main().changer((f, a, mode, v) -> {
            Inventory inv = (Inventory) a[1].eval(f);
            int slot = (int) d(a[0].eval(f));
            if (slot < 0 || slot >= inv.getSize()) throw VextentException.runtime(
                    "Slot " + slot + " does not exist (inventory has " + inv.getSize() + " slots, numbered from 0).", null);
            // Only SET with an ItemStack stores a clone of it. Any other mode, or any non-item
            // value, empties the slot.
            inv.setItem(slot, mode == ChangeMode.SET && v instanceof ItemStack i ? i.clone() : null);
        });
        r.expr("create inventory with %integer% rows [named %text%]", PaperTypes.INVENTORY, (f, a) -> {
            // Rows are clamped to 1..6, giving 9..54 slots; 10 rows becomes 54 slots.
            int rows = (int) Math.max(1, Math.min(6, d(a[0].eval(f))));
            // Without a title, the inventory gets an empty colored title.
            String title = a[1] == null ? "" : s(a[1].eval(f));
            return Bukkit.createInventory(null, rows * 9, Text.color(title));
        }).main();

        // The first argument is the key name and the second the owner. Every mode other than SET
        // passes null, which removes the key.
        r.expr("persistent data %text% of %object%", Types.ANY, (f, a) -> pdGet(a[1].eval(f), s(a[0].eval(f)))).main()
                .changer((f, a, mode, v) -> pdSet(a[1].eval(f), s(a[0].eval(f)), mode == ChangeMode.SET ? v : null));

        // globals
        r.global("console", PaperTypes.SENDER, f -> Bukkit.getConsoleSender());

        // server performance, for conditions like "if server tps < 18:"
        r.expr("server tps", Types.NUMBER, (f, a) -> Math.min(20D, Bukkit.getTPS()[0]));
        // Returns Bukkit's average tick time unchanged.
        r.expr("server mspt", Types.NUMBER, (f, a) -> Bukkit.getAverageTickTime());
        r.expr("server version", Types.TEXT, (f, a) -> Bukkit.getVersion());
        // Counts are widened to long for the INTEGER type.
        r.expr("max players", Types.INTEGER, (f, a) -> (long) Bukkit.getMaxPlayers());
        r.expr("online player count", Types.INTEGER, (f, a) -> (long) Bukkit.getOnlinePlayers().size());
        r.expr("current tick", Types.INTEGER, (f, a) -> (long) Bukkit.getCurrentTick());
    }
}
