/*
 * Registers script-visible properties on Bukkit and Paper objects. For each name and owner class,
 * register gives the Registry a getter lambda and, for writable properties, a setter lambda.
 * Getters cast the incoming object to the owner class and widen results to the declared value
 * type, so ints become long and floats become double. Setters take a loosely typed value and
 * coerce it through the small private converters, which substitute zero, false, empty text or an
 * air item when the value has the wrong type. Some setters also clamp the value into a range
 * before calling the server API, and the class keeps no state of its own.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

/** Paper-specific properties. */
final class PaperProperties {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private PaperProperties() {}

    /**
     * Anything that is not a Number, including null and numeric text such as "5", becomes 0
     * instead of failing, so setters built on it never throw on type.
     */
    private static double d(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }
    /**
     * Fractions are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
     */
    private static int i(Object o) { return o instanceof Number n ? n.intValue() : 0; }
    /**
     * Only Boolean.TRUE counts as true; null, the text "true" and numbers all read as false.
     */
    private static boolean b(Object o) { return Boolean.TRUE.equals(o); }
    /**
     * Null maps to empty text rather than being passed to Values.toText, which lets the entity
     * name setter treat null and "" alike.
     */
    private static String s(Object o) { return o == null ? "" : Values.toText(o); }

    /**
     * Any non-item value, null included, becomes a fresh air stack, so the main-hand and off-hand
     * setters empty the slot instead of failing.
     */
    private static ItemStack item(Object o) {
        return o instanceof ItemStack it ? it : new ItemStack(Material.AIR);
    }

    /** null for missing or air items. */
    private static Object skipAir(ItemStack i) {
        return i == null || i.getType().isAir() ? null : i;
    }

    /**
     * The cast is unchecked; it holds because every equipment property is registered on
     * LivingEntity. getEquipment can be null, and each caller tests for that.
     */
    private static EntityEquipment eq(Object o) {
        return ((LivingEntity) o).getEquipment();
    }

    /**
     * The result can be null, so every caller checks before reading.
     */
    private static ItemMeta meta(ItemStack i) {
        return i.getItemMeta();
    }

    /**
     * The consumer runs only when the item has meta, so on an item without meta the edit is
     * silently dropped.
     */
    private static void withMeta(ItemStack i, Consumer<ItemMeta> c) {
        ItemMeta m = i.getItemMeta();
        if (m == null) return;
        c.accept(m);
        // getItemMeta hands out a copy, so without this write-back the consumer's changes would be
        // lost.
        i.setItemMeta(m);
    }

    /**
     * The same property name is registered separately for several owner classes, for example
     * "name" for OfflinePlayer, Entity, World, ItemStack and CommandSender.
     */
    static void register(Registry r) {
        // NAME / IDENTITY
        r.property("name", OfflinePlayer.class, Types.TEXT, o -> {
            String n = ((OfflinePlayer) o).getName();
            // An offline player's name can be unknown, so the UUID string stands in and the getter
            // always yields text.
            return n == null ? ((OfflinePlayer) o).getUniqueId().toString() : n;
        });
        // A custom name wins over the entity's default name. The setter clears the custom name for
        // null or empty text and otherwise stores Text.color of the value.
        r.property("name", Entity.class, Types.TEXT, o -> {
            Entity e = (Entity) o;
            Component c = e.customName();
            return c != null ? Text.plain(c) : e.getName();
        }).set((o, v) -> ((Entity) o).customName(v == null || s(v).isEmpty() ? null : Text.color(s(v)))).main();
        r.property("name", World.class, Types.TEXT, o -> ((World) o).getName());
        r.property("name", ItemStack.class, Types.TEXT, o -> {
            ItemStack it = (ItemStack) o;
            ItemMeta m = meta(it);
            // Items without a display name give null, not their material name. The setter removes
            // the display name when given null.
            return m != null && m.hasDisplayName() ? Text.plain(m.displayName()) : null;
        }).set((o, v) -> withMeta((ItemStack) o, m -> m.displayName(v == null ? null : Text.color(s(v)))));
        r.property("name", CommandSender.class, Types.TEXT, o -> ((CommandSender) o).getName());
        r.property("display name", Player.class, Types.TEXT, o -> Text.plain(((Player) o).displayName()))
                .set((o, v) -> ((Player) o).displayName(Text.color(s(v)))).main();
        // Reads and writes the same item display name as the item "name" property.
        r.property("display name", ItemStack.class, Types.TEXT, o -> {
            ItemMeta m = meta((ItemStack) o);
            return m != null && m.hasDisplayName() ? Text.plain(m.displayName()) : null;
        }).set((o, v) -> withMeta((ItemStack) o, m -> m.displayName(v == null ? null : Text.color(s(v)))));
        r.property("tab list name", Player.class, Types.TEXT, o -> Text.plain(((Player) o).playerListName()))
                .set((o, v) -> ((Player) o).playerListName(Text.color(s(v)))).main();
        // Both the entity and the offline-player form read the UUID directly.
        r.property("uuid", Entity.class, Types.UUID, o -> ((Entity) o).getUniqueId());
        r.property("uuid", OfflinePlayer.class, Types.UUID, o -> ((OfflinePlayer) o).getUniqueId());

        // HEALTH / STATUS
        r.property("health", LivingEntity.class, Types.NUMBER, o -> ((LivingEntity) o).getHealth())
                .set((o, v) -> {
                    LivingEntity e = (LivingEntity) o;
                    var a = e.getAttribute(Attribute.MAX_HEALTH);
                    // setHealth rejects values outside zero to max health, so the value is clamped
                    // first. With max 20, 25 becomes 20 and -3 becomes 0, and a missing attribute
                    // is treated as max 20.
                    e.setHealth(Math.max(0, Math.min(a == null ? 20 : a.getValue(), d(v))));
                }).main();
        r.property("max health", LivingEntity.class, Types.NUMBER, o -> {
            var a = ((LivingEntity) o).getAttribute(Attribute.MAX_HEALTH);
            // A missing max-health attribute reads as 0.0 rather than null.
            return a == null ? 0.0 : a.getValue();
        }).set((o, v) -> {
            var a = ((LivingEntity) o).getAttribute(Attribute.MAX_HEALTH);
            // Only the base value changes, so modifiers still affect the effective maximum. The
            // floor of 1 turns 0 or negative input into 1, and current health is not adjusted.
            if (a != null) a.setBaseValue(Math.max(1, d(v)));
        }).main();
        // The setter clamps to 0 through 20, so 25 stores 20; saturation below is written
        // unclamped.
        r.property("food level", Player.class, Types.INTEGER, o -> (long) ((Player) o).getFoodLevel())
                .set((o, v) -> ((Player) o).setFoodLevel(Math.max(0, Math.min(20, i(v))))).main();
        r.property("saturation", Player.class, Types.NUMBER, o -> (double) ((Player) o).getSaturation())
                .set((o, v) -> ((Player) o).setSaturation((float) d(v))).main();
        // Negative input for level and total experience is stored as 0.
        r.property("level", Player.class, Types.INTEGER, o -> (long) ((Player) o).getLevel())
                .set((o, v) -> ((Player) o).setLevel(Math.max(0, i(v)))).main();
        r.property("total experience", Player.class, Types.INTEGER, o -> (long) ((Player) o).getTotalExperience())
                .set((o, v) -> ((Player) o).setTotalExperience(Math.max(0, i(v)))).main();
        // Values that are not a GameMode are ignored without error.
        r.property("gamemode", Player.class, PaperTypes.GAMEMODE, o -> ((Player) o).getGameMode())
                .set((o, v) -> { if (v instanceof GameMode g) ((Player) o).setGameMode(g); }).main();
        r.property("flying", Player.class, Types.BOOLEAN, o -> ((Player) o).isFlying())
                .set((o, v) -> ((Player) o).setFlying(b(v))).main();
        r.property("allow flight", Player.class, Types.BOOLEAN, o -> ((Player) o).getAllowFlight())
                .set((o, v) -> ((Player) o).setAllowFlight(b(v))).main();
        // The server rejects speeds outside -1 to 1, so 1.5 is stored as 1.0 and -3 as -1.0; fly
        // speed uses the same bounds.
        r.property("walk speed", Player.class, Types.NUMBER, o -> (double) ((Player) o).getWalkSpeed())
                .set((o, v) -> ((Player) o).setWalkSpeed((float) Math.max(-1, Math.min(1, d(v))))).main();
        r.property("fly speed", Player.class, Types.NUMBER, o -> (double) ((Player) o).getFlySpeed())
                .set((o, v) -> ((Player) o).setFlySpeed((float) Math.max(-1, Math.min(1, d(v))))).main();
        // Sneaking, sprinting and ping are read-only, since no setter is attached.
        r.property("sneaking", Player.class, Types.BOOLEAN, o -> ((Player) o).isSneaking());
        r.property("sprinting", Player.class, Types.BOOLEAN, o -> ((Player) o).isSprinting());
        r.property("ping", Player.class, Types.INTEGER, o -> (long) ((Player) o).getPing());
        r.property("ip address", Player.class, Types.TEXT, o -> {
            InetSocketAddress a = ((Player) o).getAddress();
            // getAddress can be null, which yields null; otherwise the textual IP without the port
            // is returned.
            return a == null ? null : a.getAddress().getHostAddress();
        });
        // Locale.toString gives the language and country joined by an underscore.
        r.property("locale", Player.class, Types.TEXT, o -> ((Player) o).locale().toString());
        // Negative fire ticks are stored as 0; remaining air below is written unclamped.
        r.property("fire ticks", Entity.class, Types.INTEGER, o -> (long) ((Entity) o).getFireTicks())
                .set((o, v) -> ((Entity) o).setFireTicks(Math.max(0, i(v)))).main();
        r.property("remaining air", LivingEntity.class, Types.INTEGER, o -> (long) ((LivingEntity) o).getRemainingAir())
                .set((o, v) -> ((LivingEntity) o).setRemainingAir(i(v))).main();
        // Only a Vector is applied, and any other value leaves the velocity unchanged.
        r.property("velocity", Entity.class, PaperTypes.VECTOR, o -> ((Entity) o).getVelocity())
                .set((o, v) -> { if (v instanceof Vector vec) ((Entity) o).setVelocity(vec); }).main();
        r.property("glowing", Entity.class, Types.BOOLEAN, o -> ((Entity) o).isGlowing())
                .set((o, v) -> ((Entity) o).setGlowing(b(v))).main();
        r.property("invulnerable", Entity.class, Types.BOOLEAN, o -> ((Entity) o).isInvulnerable())
                .set((o, v) -> ((Entity) o).setInvulnerable(b(v))).main();
        r.property("silent", Entity.class, Types.BOOLEAN, o -> ((Entity) o).isSilent())
                .set((o, v) -> ((Entity) o).setSilent(b(v))).main();
        r.property("gravity", Entity.class, Types.BOOLEAN, o -> ((Entity) o).hasGravity())
                .set((o, v) -> ((Entity) o).setGravity(b(v))).main();
        r.property("invisible", LivingEntity.class, Types.BOOLEAN, o -> ((LivingEntity) o).isInvisible())
                .set((o, v) -> ((LivingEntity) o).setInvisible(b(v))).main();
        r.property("on ground", Entity.class, Types.BOOLEAN, o -> ((Entity) o).isOnGround());
        r.property("entity type", Entity.class, PaperTypes.ENTITYTYPE, o -> ((Entity) o).getType());

        // LOCATION
        r.property("location", Entity.class, PaperTypes.LOCATION, o -> ((Entity) o).getLocation())
                .set((o, v) -> { if (v instanceof Location l) ((Entity) o).teleport(l); }).main();
        r.property("location", Block.class, PaperTypes.LOCATION, o -> ((Block) o).getLocation());
        r.property("eye location", LivingEntity.class, PaperTypes.LOCATION, o -> ((LivingEntity) o).getEyeLocation());
        // Looks for the first block hit along the line of sight within 100 blocks and gives null
        // when none is reached.
        r.property("target block", LivingEntity.class, PaperTypes.BLOCK, o -> ((LivingEntity) o).getTargetBlockExact(100)).main();
        r.property("world", Entity.class, PaperTypes.WORLD, o -> ((Entity) o).getWorld());
        // A location may have no world, in which case this returns null.
        r.property("world", Location.class, PaperTypes.WORLD, o -> ((Location) o).getWorld());
        r.property("world", Block.class, PaperTypes.WORLD, o -> ((Block) o).getWorld());
        r.property("x", Location.class, Types.NUMBER, o -> ((Location) o).getX());
        r.property("y", Location.class, Types.NUMBER, o -> ((Location) o).getY());
        r.property("z", Location.class, Types.NUMBER, o -> ((Location) o).getZ());
        r.property("x", Vector.class, Types.NUMBER, o -> ((Vector) o).getX());
        r.property("y", Vector.class, Types.NUMBER, o -> ((Vector) o).getY());
        r.property("z", Vector.class, Types.NUMBER, o -> ((Vector) o).getZ());
        r.property("yaw", Location.class, Types.NUMBER, o -> (double) ((Location) o).getYaw());
        r.property("pitch", Location.class, Types.NUMBER, o -> (double) ((Location) o).getPitch());
        // Block coordinates are floored, so an x of -0.5 gives block x -1 while "x" stays -0.5.
        r.property("block x", Location.class, Types.INTEGER, o -> (long) ((Location) o).getBlockX());
        r.property("block y", Location.class, Types.INTEGER, o -> (long) ((Location) o).getBlockY());
        r.property("block z", Location.class, Types.INTEGER, o -> (long) ((Location) o).getBlockZ());
        // The unit vector that points along the location's yaw and pitch.
        r.property("direction", Location.class, PaperTypes.VECTOR, o -> ((Location) o).getDirection());

        // EQUIPMENT
        r.property("tool,held item", LivingEntity.class, PaperTypes.ITEM,
                o -> { var e = eq(o); return e == null ? null : skipAir(e.getItemInMainHand()); })
         .set((o, v) -> { var e = eq(o); if (e != null) e.setItemInMainHand(item(v)); }).main();
        // Empty slots read as null through skipAir. The setter routes null through item(), so it
        // stores an air stack.
        r.property("off hand item", LivingEntity.class, PaperTypes.ITEM,
                o -> { var e = eq(o); return e == null ? null : skipAir(e.getItemInOffHand()); })
         .set((o, v) -> { var e = eq(o); if (e != null) e.setItemInOffHand(item(v)); }).main();
        // Unlike the hand setters, armor setters pass null through as null; other non-item values
        // still become air.
        r.property("helmet", LivingEntity.class, PaperTypes.ITEM,
                o -> { var e = eq(o); return e == null ? null : skipAir(e.getHelmet()); })
         .set((o, v) -> { var e = eq(o); if (e != null) e.setHelmet(v == null ? null : item(v)); }).main();
        r.property("chestplate", LivingEntity.class, PaperTypes.ITEM,
                o -> { var e = eq(o); return e == null ? null : skipAir(e.getChestplate()); })
         .set((o, v) -> { var e = eq(o); if (e != null) e.setChestplate(v == null ? null : item(v)); }).main();
        r.property("leggings", LivingEntity.class, PaperTypes.ITEM,
                o -> { var e = eq(o); return e == null ? null : skipAir(e.getLeggings()); })
         .set((o, v) -> { var e = eq(o); if (e != null) e.setLeggings(v == null ? null : item(v)); }).main();
        r.property("boots", LivingEntity.class, PaperTypes.ITEM,
                o -> { var e = eq(o); return e == null ? null : skipAir(e.getBoots()); })
         .set((o, v) -> { var e = eq(o); if (e != null) e.setBoots(v == null ? null : item(v)); }).main();

        // ITEMS
        r.property("amount", ItemStack.class, Types.INTEGER, o -> (long) ((ItemStack) o).getAmount())
                .set((o, v) -> ((ItemStack) o).setAmount(Math.max(0, Math.min(99, i(v)))));
        // Item material is read-only, while the block material setter ignores any value that is
        // not a Material.
        r.property("material", ItemStack.class, PaperTypes.MATERIAL, o -> ((ItemStack) o).getType());
        r.property("material", Block.class, PaperTypes.MATERIAL, o -> ((Block) o).getType())
                .set((o, v) -> { if (v instanceof Material m) ((Block) o).setType(m); }).main();
        r.property("lore", ItemStack.class, Types.LIST, o -> {
            ItemMeta m = meta((ItemStack) o);
            List<Object> l = new ArrayList<>();
            // Always returns a list, which is empty when there is no meta or no lore.
            if (m != null && m.lore() != null) for (Component c : m.lore()) l.add(Text.plain(c));
            return l;
        }).set((o, v) -> withMeta((ItemStack) o, m -> {
            // Null removes the lore. Otherwise each element of the list form of the value becomes
            // one colored lore line.
            if (v == null) { m.lore(null); return; }
            List<Component> lines = new ArrayList<>();
            for (Object x : Values.list(v)) lines.add(Text.color(s(x)));
            m.lore(lines);
        }));
        r.property("durability,damage value", ItemStack.class, Types.INTEGER, o -> {
            ItemMeta m = meta((ItemStack) o);
            // Items whose meta is not Damageable read as 0 damage.
            return m instanceof Damageable dm ? (long) dm.getDamage() : 0L;
        }).set((o, v) -> withMeta((ItemStack) o, m -> {
            // Negative damage is stored as 0, but no upper bound against max durability is applied
            // here.
            if (m instanceof Damageable dm) dm.setDamage(Math.max(0, i(v)));
        }));
        // Comes from the material, not the stack, so it reads 0 for materials without durability.
        r.property("max durability", ItemStack.class, Types.INTEGER,
                o -> (long) ((ItemStack) o).getType().getMaxDurability());
        r.property("enchantments", ItemStack.class, Types.LIST, o -> {
            List<Object> l = new ArrayList<>();
            for (Map.Entry<Enchantment, Integer> e : ((ItemStack) o).getEnchantments().entrySet())
                l.add(e.getKey().getKey().getKey() + " " + e.getValue());
            return l;
        });

        // INVENTORIES / WORLD
        r.property("size", Inventory.class, Types.INTEGER, o -> (long) ((Inventory) o).getSize());
        r.property("contents", Inventory.class, Types.LIST, o -> {
            List<Object> l = new ArrayList<>();
            // Null and air slots are skipped, so list positions do not match inventory slot
            // numbers and the list can be shorter than size.
            for (ItemStack it : ((Inventory) o).getContents()) if (it != null && !it.getType().isAir()) l.add(it);
            return l;
        });
        r.property("time", World.class, Types.INTEGER, o -> ((World) o).getTime())
                .set((o, v) -> ((World) o).setTime(Math.max(0, (long) d(v)))).main();
        r.property("weather", World.class, Types.TEXT, o -> {
            World w = (World) o;
            // Thunder is checked first, so a thundering world reports "thunder" even though it
            // also has a storm.
            return w.isThundering() ? "thunder" : (w.hasStorm() ? "rain" : "clear");
        }).set((o, v) -> {
            World w = (World) o;
            // The match is case-insensitive. Null becomes empty text and falls to the default
            // branch, which throws.
            String t = s(v).toLowerCase(Locale.ROOT);
            switch (t) {
                // Both flags are always set, so switching from thunder to rain also ends the
                // thunder.
                case "clear" -> { w.setStorm(false); w.setThundering(false); }
                case "rain" -> { w.setStorm(true); w.setThundering(false); }
                case "thunder" -> { w.setStorm(true); w.setThundering(true); }
                default -> throw VextentException.runtime("Unknown weather '" + t + "'.", "Use clear, rain or thunder.");
            }
        }).main();
        // Returns a new list, so changes to it do not touch the world's player list.
        r.property("players", World.class, Types.LIST, o -> new ArrayList<>(((World) o).getPlayers()));
        r.property("spawn location", World.class, PaperTypes.LOCATION, o -> ((World) o).getSpawnLocation())
                .set((o, v) -> { if (v instanceof Location l) ((World) o).setSpawnLocation(l); }).main();
        r.property("environment", World.class, Types.TEXT, o -> EventKit.nm(((World) o).getEnvironment()));
        r.property("biome", Location.class, Types.TEXT, o -> {
            Location l = (Location) o;
            // Without a world the block cannot be looked up, so null is returned. Otherwise
            // underscores in the biome key become spaces, so "dark_forest" gives "dark forest".
            return l.getWorld() == null ? null : l.getBlock().getBiome().getKey().getKey().replace('_', ' ');
        }).main();
        r.property("light level", Block.class, Types.INTEGER, o -> (long) ((Block) o).getLightLevel());
        // The neighbours above and below come from getRelative, one block up or down.
        r.property("block above", Block.class, PaperTypes.BLOCK, o -> ((Block) o).getRelative(BlockFace.UP));
        r.property("block below", Block.class, PaperTypes.BLOCK, o -> ((Block) o).getRelative(BlockFace.DOWN));

        // ENTITY COORDINATES / VECTORS
        r.property("x", Entity.class, Types.NUMBER, o -> ((Entity) o).getLocation().getX());
        // Entity coordinates are read from a fresh location on each call.
        r.property("y", Entity.class, Types.NUMBER, o -> ((Entity) o).getLocation().getY());
        r.property("z", Entity.class, Types.NUMBER, o -> ((Entity) o).getLocation().getZ());
        r.property("length", Vector.class, Types.NUMBER, o -> ((Vector) o).length());
        // normalize changes its vector in place, so the clone keeps the source vector unchanged.
        r.property("normalized", Vector.class, PaperTypes.VECTOR, o -> ((Vector) o).clone().normalize());
    }
}
