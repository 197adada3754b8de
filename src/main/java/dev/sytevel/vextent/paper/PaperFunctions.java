/*
 * Registers the script functions location, offset, vector, distance, item, player, offlinePlayer,
 * world, colored and stripColor. Each lambda receives its arguments as an array in the order of
 * its Param declarations, with Param.opt defaults filled in when an argument is omitted. Functions
 * that need live data call Bukkit directly, while coloring is delegated to Text.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.func.Param;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

final class PaperFunctions {

    private PaperFunctions() {}

    /**
     * Null maps to 0, and any other value must be a Number, otherwise the cast throws.
     */
    private static double d(Object o) { return o == null ? 0D : ((Number) o).doubleValue(); }

    static void register(Registry r) {
        r.function("location", PaperTypes.LOCATION, (f, a) -> {
            // The indexes follow the Param list: x, y, z, world, yaw, pitch.
            World w = (World) a[3]; // arguments arrive as core values
            if (w == null) throw VextentException.runtime(
                    "location() needs a valid world.", "Pass a world, for example location(0, 64, 0, world named \"world\").");
            // Yaw and pitch default to 0 and are narrowed to float, as Location stores them.
            return new Location(w, d(a[0]), d(a[1]), d(a[2]), (float) d(a[4]), (float) d(a[5]));
        }, Param.of("x", Types.NUMBER), Param.of("y", Types.NUMBER), Param.of("z", Types.NUMBER),
                Param.of("world", PaperTypes.WORLD), Param.opt("yaw", Types.NUMBER, 0D), Param.opt("pitch", Types.NUMBER, 0D));

        // Clones before adding, so the caller's location is unchanged; offsetting (1, 64, 1) by
        // (0, 1, 0) gives (1, 65, 1).
        r.function("offset", PaperTypes.LOCATION, (f, a) ->
                ((Location) a[0]).clone().add(d(a[1]), d(a[2]), d(a[3])),
                Param.of("location", PaperTypes.LOCATION), Param.of("x", Types.NUMBER),
                Param.of("y", Types.NUMBER), Param.of("z", Types.NUMBER));

        r.function("vector", PaperTypes.VECTOR, (f, a) -> new Vector(d(a[0]), d(a[1]), d(a[2])),
                Param.of("x", Types.NUMBER), Param.of("y", Types.NUMBER), Param.of("z", Types.NUMBER));

        r.function("distance", Types.NUMBER, (f, a) -> {
            Location l1 = (Location) a[0];
            Location l2 = (Location) a[1];
            // Worlds are compared by reference. Unlike the distance expression, which yields null,
            // this function throws for different worlds.
            if (l1.getWorld() != l2.getWorld()) throw VextentException.runtime(
                    "distance() needs two locations in the same world.", null);
            return l1.distance(l2);
        }, Param.of("a", PaperTypes.LOCATION), Param.of("b", PaperTypes.LOCATION));

        r.function("item", PaperTypes.ITEM, (f, a) -> {
            Material m = (Material) a[0];
            // The message uses the lowercased constant name with its underscores, such as
            // "diamond_sword is not an item."
            if (!m.isItem()) throw VextentException.type(m.name().toLowerCase() + " is not an item.", null);
            // amount defaults to 1 and is clamped to 1..99 before truncation.
            return new ItemStack(m, (int) Math.max(1, Math.min(99, d(a[1]))));
        }, Param.of("material", PaperTypes.MATERIAL), Param.opt("amount", Types.INTEGER, 1L));

        r.function("player", PaperTypes.PLAYER, (f, a) -> Bukkit.getPlayerExact(Values.toText(a[0])),
                Param.of("name", Types.TEXT));

        // A UUID value is looked up directly. Text is first parsed as a UUID, and when
        // UUID.fromString rejects it, the text is treated as a name and looked up in the cache,
        // giving null when unknown.
        r.function("offlinePlayer", PaperTypes.OFFLINE, (f, a) -> {
            Object who = a[0];
            if (who instanceof UUID uuid) return Bukkit.getOfflinePlayer(uuid);
            String text = Values.toText(who);
            try {
                return Bukkit.getOfflinePlayer(UUID.fromString(text));
            } catch (IllegalArgumentException e) {
                return Bukkit.getOfflinePlayerIfCached(text);
            }
        }, Param.of("nameOrUuid", Types.ANY));

        r.function("world", PaperTypes.WORLD, (f, a) -> Bukkit.getWorld(Values.toText(a[0])),
                Param.of("name", Types.TEXT));

        // Colors the text with Text.color and then converts the result back to text with
        // Text.section.
        r.function("colored", Types.TEXT, (f, a) -> Text.section(Text.color(Values.toText(a[0]))),
                Param.of("text", Types.TEXT));
        r.function("stripColor", Types.TEXT, (f, a) -> Text.strip(Values.toText(a[0])),
                Param.of("text", Types.TEXT));
    }
}
