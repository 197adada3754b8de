/*
 * Defines the Paper-specific value types and how each is read, converted, shown, keyed, suggested
 * and stored as a string. The enum-backed types get all their functions at class initialisation
 * through enumType. The other constants start as bare Type objects and only gain their functions
 * when register() runs. register() then marks every type with the "paper" owner and hands it to
 * Types.register. Shared helpers normalise user input (norm) and turn constant names into readable
 * text (pretty).
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * The Paper-only built-in types: player, offlineplayer, entity, livingentity, location, world,
 * block, item, material, vector, inventory, gamemode, entitytype, particle, damagecause,
 * potioneffecttype, enchantment, commandsender.
 */
public final class PaperTypes {

    private PaperTypes() {}

    /**
     * These four types get their parsing, text, suggestion, serial and key functions inside
     * enumType as soon as the class loads. All the other constants here stay without behaviour
     * until register() is called.
     */
    public static final Type PLAYER = new Type("player", "players", Player.class);
    public static final Type OFFLINE = new Type("offlineplayer", "offlineplayers", OfflinePlayer.class).alias("offline player", "offline players");
    public static final Type ENTITY = new Type("entity", "entities", Entity.class);
    public static final Type LIVING = new Type("livingentity", "livingentities", LivingEntity.class).alias("living entity", "living entities");
    public static final Type LOCATION = new Type("location", "locations", Location.class);
    public static final Type WORLD = new Type("world", "worlds", World.class);
    public static final Type BLOCK = new Type("block", "blocks", Block.class);
    public static final Type ITEM = new Type("item", "items", ItemStack.class).alias("itemstack", "itemstacks");
    public static final Type MATERIAL = new Type("material", "materials", Material.class);
    public static final Type VECTOR = new Type("vector", "vectors", Vector.class);
    public static final Type INVENTORY = new Type("inventory", "inventories", Inventory.class);
    public static final Type GAMEMODE = enumType("gamemode", "gamemodes", GameMode.class, "gm");
    public static final Type ENTITYTYPE = enumType("entitytype", "entitytypes", EntityType.class, "et").alias("entity type", "entity types");
    public static final Type PARTICLE = enumType("particle", "particles", Particle.class, "pa");
    public static final Type DAMAGECAUSE = enumType("damagecause", "damagecauses", EntityDamageEvent.DamageCause.class, "dc").alias("damage cause", "damage causes");
    public static final Type POTION = new Type("potioneffecttype", "potioneffecttypes", PotionEffectType.class).alias("potion effect type", "potion", "potions");
    public static final Type SENDER = new Type("commandsender", "commandsenders", CommandSender.class).alias("command sender", "command senders");
    public static final Type ENCHANT = new Type("enchantment", "enchantments", Enchantment.class);

    /**
     * Turns free text into constant-style spelling, so " Diamond Sword " becomes "diamond_sword".
     * Hyphens are treated the same as spaces.
     */
    private static String norm(String s) {
        return s.strip().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    /**
     * Reverses norm for display, so "DIAMOND_SWORD" becomes "diamond sword".
     */
    private static String pretty(String s) {
        return s.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Builds a Type for any enum, with one shared parse lambda reused by the literal, converter
     * and serial readers. Text and key come from the constant name, so GameMode.CREATIVE shows as
     * "creative" and keys as "creative".
     */
    private static <E extends Enum<E>> Type enumType(String name, String plural, Class<E> cls, String tag) {
        Type t = new Type(name, plural, cls);
        Function<String, Object> parse = s -> {
            // Upper-casing after norm makes "Creative" and "creative" resolve the same way,
            // through "CREATIVE".
            String n = norm(s).toUpperCase(Locale.ROOT);
            try {
                return Enum.valueOf(cls, n);
            } catch (IllegalArgumentException e) {
                // forgive a plural: retry without the trailing S
                if (n.endsWith("S")) {
                    try {
                        // Drops exactly one trailing S, so "zombies" fails as "ZOMBIES" and then
                        // matches "ZOMBIE". A name whose stripped form is not a constant still
                        // ends at null.
                        return Enum.valueOf(cls, n.substring(0, n.length() - 1));
                    } catch (IllegalArgumentException ignored) {
                        // fine, genuinely unknown
                    }
                }
                return null;
            }
        };
        t.literal(parse);
        t.converter(v -> v instanceof String s ? parse.apply(s) : null);
        t.text(o -> pretty(((Enum<?>) o).name()));
        // Compares the prefix against lower-cased constant names with a case-sensitive startsWith.
        // A prefix containing capitals therefore matches nothing.
        t.suggest(c -> {
            List<String> l = new ArrayList<>();
            for (E e : cls.getEnumConstants()) {
                String n = e.name().toLowerCase(Locale.ROOT);
                if (n.startsWith(c)) {
                    l.add(n);
                }
            }
            return l;
        });
        // Writes the exact constant name but reads it back through parse. Stored values therefore
        // get the same normalising and plural retry as typed ones.
        t.serial(tag, o -> ((Enum<?>) o).name(), s -> parse.apply(s));
        t.key(o -> ((Enum<?>) o).name().toLowerCase(Locale.ROOT));
        return t;
    }

    private static String locText(Location l) {
        // Rounds to one decimal and prints "?" when the location has no world. For example,
        // (10.25, 64, -3.5) in "world" becomes "10.3, 64.0, -3.5 in world", assuming half-up
        // rounding.
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f in %s",
                l.getX(), l.getY(), l.getZ(), l.getWorld() == null ? "?" : l.getWorld().getName());
    }

    /**
     * Returns "air" for null or any air type, and omits the count for a single item. Three
     * diamonds give "3 diamond"; one gives "diamond".
     */
    public static String itemText(ItemStack i) {
        if (i == null || i.getType().isAir()) {
            return "air";
        }
        String n = pretty(i.getType().name());
        return i.getAmount() == 1 ? n : i.getAmount() + " " + n;
    }

    /**
     * Attaches the behaviour of every non-enum type and then registers all types. Both LIVING
     * (which copies ENTITY's text and key) and OFFLINE (which copies PLAYER's suggest) read those
     * fields at the moment their lines run. They must stay after the lines that set them.
     */
    public static void register() {
        PLAYER.text(o -> ((Player) o).getName());
        PLAYER.key(o -> ((Player) o).getUniqueId().toString());
        // Accepts an OfflinePlayer, an exact name or a UUID. Each of these yields null when the
        // player is not online.
        PLAYER.converter(v -> {
            if (v instanceof OfflinePlayer op) {
                return op.getPlayer();
            }
            if (v instanceof String s) {
                return Bukkit.getPlayerExact(s);
            }
            if (v instanceof UUID u) {
                return Bukkit.getPlayer(u);
            }
            return null;
        });
        // Matches the lower-cased name against the prefix but suggests the name in its original
        // case.
        PLAYER.suggest(c -> {
            List<String> l = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(c)) {
                    l.add(p.getName());
                }
            }
            return l;
        });
        // Stores the UUID but reads it back as an OfflinePlayer, not a Player. SENDER's converter
        // is written to turn that value back into an online player.
        PLAYER.serial("P", o -> ((Player) o).getUniqueId().toString(), s -> Bukkit.getOfflinePlayer(UUID.fromString(s)));

        OFFLINE.text(o -> {
            String n = ((OfflinePlayer) o).getName();
            // Falls back to the UUID string when the offline player has no known name.
            return n == null ? ((OfflinePlayer) o).getUniqueId().toString() : n;
        });
        OFFLINE.key(o -> ((OfflinePlayer) o).getUniqueId().toString());
        OFFLINE.converter(v -> {
            if (v instanceof String s) {
                Player p = Bukkit.getPlayerExact(s);
                // An online player with that exact name wins. Otherwise the lookup only uses
                // Paper's offline-player cache, which can return null for a name the server has
                // not seen.
                return p != null ? p : Bukkit.getOfflinePlayerIfCached(s);
            }
            if (v instanceof UUID u) {
                return Bukkit.getOfflinePlayer(u);
            }
            return null;
        });
        OFFLINE.suggest(PLAYER.suggest);
        OFFLINE.serial("O", o -> ((OfflinePlayer) o).getUniqueId().toString(), s -> Bukkit.getOfflinePlayer(UUID.fromString(s)));

        ENTITY.text(o -> {
            Entity e = (Entity) o;
            // Players show by name; any other entity shows its type, so a zombie reads "zombie".
            return e instanceof Player p ? p.getName() : pretty(e.getType().name());
        });
        ENTITY.key(o -> ((Entity) o).getUniqueId().toString());
        // A string counts only if it parses as a UUID; tryUuid turns a bad string into null
        // instead of an exception.
        ENTITY.converter(v -> v instanceof UUID u ? Bukkit.getEntity(u) : v instanceof String s ? tryUuid(s) : null);
        ENTITY.serial("E", o -> ((Entity) o).getUniqueId().toString(), s -> Bukkit.getEntity(UUID.fromString(s)));

        // reuses ENTITY's text and key
        LIVING.text(ENTITY.text);
        LIVING.key(ENTITY.keyOf);
        // Passes living entities through unchanged and resolves a UUID only when the entity found
        // is living. Every other value, including a non-living entity, gives null.
        LIVING.converter(v -> v instanceof LivingEntity le ? le
                : v instanceof UUID u && Bukkit.getEntity(u) instanceof LivingEntity le ? le : null);

        LOCATION.text(o -> locText((Location) o));
        LOCATION.key(o -> {
            Location l = (Location) o;
            // Keys by world name and block coordinates, so every point inside the same block
            // shares a key such as "world:10:64:-4".
            return (l.getWorld() == null ? "?" : l.getWorld().getName()) + ":"
                    + l.getBlockX() + ":" + l.getBlockY() + ":" + l.getBlockZ();
        });
        LOCATION.converter(v -> v instanceof Block b ? b.getLocation() : v instanceof Entity e ? e.getLocation() : null);
        LOCATION.serial("LO", o -> {
            Location l = (Location) o;
            // A location without a world serialises to null. Otherwise the order is world UID, x,
            // y, z, yaw, pitch, separated by semicolons.
            return l.getWorld() == null ? null : l.getWorld().getUID() + ";" + l.getX() + ";" + l.getY()
                    + ";" + l.getZ() + ";" + l.getYaw() + ";" + l.getPitch();
        }, s -> {
            // Expects the six fields in the order written above. An unknown world gives null, but
            // a malformed string throws from UUID.fromString or the number parsing.
            String[] p = s.split(";");
            World w = Bukkit.getWorld(UUID.fromString(p[0]));
            return w == null ? null : new Location(w, Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                    Double.parseDouble(p[3]), Float.parseFloat(p[4]), Float.parseFloat(p[5]));
        });

        WORLD.text(o -> ((World) o).getName());
        WORLD.key(o -> ((World) o).getName());
        // Tries a world name first, then takes the world of a location, entity or block. Any other
        // value gives null.
        WORLD.converter(v -> v instanceof String s ? Bukkit.getWorld(s)
                : v instanceof Location l ? l.getWorld()
                : v instanceof Entity e ? e.getWorld()
                : v instanceof Block b ? b.getWorld() : null);
        WORLD.suggest(c -> {
            List<String> l = new ArrayList<>();
            for (World w : Bukkit.getWorlds()) {
                if (w.getName().toLowerCase(Locale.ROOT).startsWith(c)) {
                    l.add(w.getName());
                }
            }
            return l;
        });
        WORLD.serial("W", o -> ((World) o).getName(), s -> Bukkit.getWorld(s));

        BLOCK.text(o -> {
            Block b = (Block) o;
            return pretty(b.getType().name()) + " at " + b.getX() + ", " + b.getY() + ", " + b.getZ();
        });
        BLOCK.key(o -> {
            Block b = (Block) o;
            return b.getWorld().getName() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
        });
        // Requires a world on the location, since getBlock needs one; otherwise null.
        BLOCK.converter(v -> v instanceof Location l && l.getWorld() != null ? l.getBlock() : null);
        BLOCK.serial("B", o -> {
            Block b = (Block) o;
            // Only integer block coordinates are kept, unlike the location serial, which also
            // keeps fractions, yaw and pitch.
            return b.getWorld().getUID() + ";" + b.getX() + ";" + b.getY() + ";" + b.getZ();
        }, s -> {
            String[] p = s.split(";");
            World w = Bukkit.getWorld(UUID.fromString(p[0]));
            return w == null ? null : w.getBlockAt(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        });

        ITEM.text(o -> itemText((ItemStack) o));
        // Only a material that can be held becomes an item, as a stack of one.
        ITEM.converter(v -> v instanceof Material m && m.isItem() ? new ItemStack(m) : null);
        // Item data is stored as Base64 of Paper's byte serialisation, so the string carries
        // everything serializeAsBytes writes.
        ITEM.serial("I", o -> Base64.getEncoder().encodeToString(((ItemStack) o).serializeAsBytes()),
                s -> ItemStack.deserializeBytes(Base64.getDecoder().decode(s)));

        Function<String, Object> matParse = s -> {
            String n = norm(s);
            Material m = Material.matchMaterial(n);
            // Tries the name as typed, then without "s", then without "es". "glasses" fails as
            // "glasses" and "glasse" and then matches "glass". Each retry runs only when the
            // previous one failed.
            if (m == null && n.endsWith("s")) {
                m = Material.matchMaterial(n.substring(0, n.length() - 1));
            }
            if (m == null && n.endsWith("es")) {
                m = Material.matchMaterial(n.substring(0, n.length() - 2));
            }
            return m;
        };
        MATERIAL.literal(matParse);
        // Strings go through the same plural-forgiving parse; items and blocks give their
        // material.
        MATERIAL.converter(v -> v instanceof String s ? matParse.apply(s)
                : v instanceof ItemStack i ? i.getType()
                : v instanceof Block b ? b.getType() : null);
        MATERIAL.text(o -> pretty(((Material) o).name()));
        MATERIAL.key(o -> ((Material) o).name().toLowerCase(Locale.ROOT));
        MATERIAL.suggest(c -> {
            List<String> l = new ArrayList<>();
            for (Material m : Material.values()) {
                if (m.isLegacy()) {
                    continue;
                }
                String n = m.name().toLowerCase(Locale.ROOT);
                if (n.startsWith(c)) {
                    l.add(n);
                    // Stops after 60 matches so a short prefix does not produce the whole material
                    // list. Legacy materials are skipped before counting.
                    if (l.size() >= 60) {
                        break;
                    }
                }
            }
            return l;
        });
        // Reads back with matchMaterial on the stored constant name, without the plural retries
        // used for typed text.
        MATERIAL.serial("MA", o -> ((Material) o).name(), s -> Material.matchMaterial(s));

        VECTOR.text(o -> {
            Vector v = (Vector) o;
            return String.format(Locale.ROOT, "vector(%.2f, %.2f, %.2f)", v.getX(), v.getY(), v.getZ());
        });
        VECTOR.serial("V", o -> {
            Vector v = (Vector) o;
            // Components are joined by ";" with full precision, while the display text rounds to
            // two decimals.
            return v.getX() + ";" + v.getY() + ";" + v.getZ();
        }, s -> {
            String[] p = s.split(";");
            return new Vector(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
        });

        INVENTORY.text(o -> "inventory");

        POTION.literal(s -> lookup(Registry.EFFECT, s));
        POTION.converter(v -> v instanceof String s ? lookup(Registry.EFFECT, s) : null);
        // Shows only the key's path with spaces, so "minecraft:speed" reads "speed". The serial
        // form keeps the full namespaced key.
        POTION.text(o -> ((PotionEffectType) o).getKey().getKey().replace('_', ' '));
        POTION.serial("PT", o -> ((PotionEffectType) o).getKey().toString(),
                s -> Registry.EFFECT.get(NamespacedKey.fromString(s)));

        SENDER.text(o -> ((CommandSender) o).getName());
        // A player read back from a variable is an offline player; while online it is the sender.
        SENDER.converter(v -> v instanceof OfflinePlayer op ? op.getPlayer() : null);

        ENCHANT.literal(s -> lookup(Registry.ENCHANTMENT, s));
        ENCHANT.converter(v -> v instanceof String s ? lookup(Registry.ENCHANTMENT, s) : null);
        ENCHANT.text(o -> ((Enchantment) o).getKey().getKey().replace('_', ' '));
        ENCHANT.serial("EN", o -> ((Enchantment) o).getKey().toString(),
                s -> Registry.ENCHANTMENT.get(NamespacedKey.fromString(s)));

        // All eighteen constants get the "paper" owner before each is passed to Types.register.
        for (Type t : new Type[] {
                PLAYER, OFFLINE, ENTITY, LIVING, LOCATION, WORLD, BLOCK, ITEM, MATERIAL,
                VECTOR, INVENTORY, GAMEMODE, ENTITYTYPE, PARTICLE, DAMAGECAUSE, POTION, ENCHANT, SENDER }) {
            t.owner = "paper";
            Types.register(t);
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException on bad text; that becomes null, as does a
     * valid UUID with no loaded entity.
     */
    private static Object tryUuid(String s) {
        try {
            return Bukkit.getEntity(UUID.fromString(s));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Looks only in the minecraft namespace, after norm and with one trailing "s" retried. So
     * "Speeds" fails as "minecraft:speeds" and then finds "minecraft:speed".
     */
    private static <T extends Keyed> T lookup(Registry<T> reg, String s) {
        String n = norm(s);
        T t = reg.get(NamespacedKey.minecraft(n));
        if (t == null && n.endsWith("s")) {
            t = reg.get(NamespacedKey.minecraft(n.substring(0, n.length() - 1)));
        }
        return t;
    }
}
