/*
 * Registers boolean conditions with the registry, each a pattern plus a lambda that evaluates its
 * placeholder expressions in pattern order (s[0] for the first, s[1] for the next) with the
 * argument f, then tests the Bukkit object returned. Every positive form needs the value to be of
 * the expected type, so null or a wrong type gives false. Each negated form wraps the whole
 * positive test in one negation, so there the same inputs give true. The item "is air/empty" check
 * is the one positive form that is true for a non-item value. Text arguments are read through
 * PaperEffects.txt.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.syntax.Registry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The Paper condition catalogue. Every condition handles its own null/type checks, so a value of the wrong type
 * simply makes the condition false (or true for the negated forms).
 */
final class PaperConditions {
    private PaperConditions() {
    }

    static void register(Registry r) {
        // ----- permission -----
        r.condition("%commandsender% (has|have) permission %text%",
                (f, s) -> s[0].eval(f) instanceof CommandSender c && c.hasPermission(PaperEffects.txt(f, s[1])));
        // The negation covers the whole conjunction, so a value that is not a CommandSender also
        // passes, not only a sender lacking the permission.
        r.condition("%commandsender% (doesn't have|does not have|hasn't|has not) permission %text%",
                (f, s) -> !(s[0].eval(f) instanceof CommandSender c && c.hasPermission(PaperEffects.txt(f, s[1]))));

        // ----- player state -----
        r.condition("%offlineplayer% is online", (f, s) -> s[0].eval(f) instanceof OfflinePlayer p && p.isOnline());
        r.condition("%offlineplayer% (is offline|isn't online|is not online)",
                (f, s) -> !(s[0].eval(f) instanceof OfflinePlayer p && p.isOnline()));
        r.condition("%offlineplayer% is op", (f, s) -> s[0].eval(f) instanceof OfflinePlayer p && p.isOp());
        r.condition("%offlineplayer% has played before",
                (f, s) -> s[0].eval(f) instanceof OfflinePlayer p && p.hasPlayedBefore());
        r.condition("%player% is flying", (f, s) -> s[0].eval(f) instanceof Player p && p.isFlying());
        r.condition("%player% is sneaking", (f, s) -> s[0].eval(f) instanceof Player p && p.isSneaking());
        r.condition("%player% is sprinting", (f, s) -> s[0].eval(f) instanceof Player p && p.isSprinting());
        r.condition("%player% is blocking", (f, s) -> s[0].eval(f) instanceof Player p && p.isBlocking());
        r.condition("%player% is swimming", (f, s) -> s[0].eval(f) instanceof Player p && p.isSwimming());

        // ----- entity -----
        r.condition("%entity% is dead", (f, s) -> s[0].eval(f) instanceof Entity e && e.isDead());
        r.condition("%entity% is valid", (f, s) -> s[0].eval(f) instanceof Entity e && e.isValid());
        // Only the runtime type is checked, and no Entity method is called.
        r.condition("%entity% is (a|an) player", (f, s) -> s[0].eval(f) instanceof Player);
        // Burning is judged by fire ticks above zero, so an entity with 0 or negative fire ticks
        // counts as not on fire.
        r.condition("%entity% is on fire", (f, s) -> s[0].eval(f) instanceof Entity e && e.getFireTicks() > 0);

        // ----- block -----
        r.condition("%block% is solid", (f, s) -> s[0].eval(f) instanceof Block b && b.getType().isSolid());
        r.condition("%block% is (liquid|a liquid)", (f, s) -> s[0].eval(f) instanceof Block b && b.isLiquid());
        r.condition("%block% is air", (f, s) -> s[0].eval(f) instanceof Block b && b.getType().isAir());

        // ----- item / inventory -----
        r.condition("%item% is (air|empty)",
                (f, s) -> !(s[0].eval(f) instanceof ItemStack i) || i.getType().isAir());
        // The stack's own amount is the required count, so a stack of 5 needs at least 5 matching
        // items in total across the inventory.
        r.condition("%player% has %item% in [(their|his|her)] inventory",
                (f, s) -> s[0].eval(f) instanceof Player p && s[1].eval(f) instanceof ItemStack i && p.getInventory().containsAtLeast(i, i.getAmount()));
        // Same count rule as the player form, but for any inventory value.
        r.condition("%inventory% (has|contains) %item%",
                (f, s) -> s[0].eval(f) instanceof Inventory inv && s[1].eval(f) instanceof ItemStack i && inv.containsAtLeast(i, i.getAmount()));

        // ----- advancement -----
        r.condition("%player% has advancement %text%", (f, s) -> {
            // A non-player first value returns before the key text is evaluated.
            if (!(s[0].eval(f) instanceof Player p)) return false;
            String k = PaperEffects.txt(f, s[1]);
            // A key with no colon gets the minecraft namespace. fromString returns null for a
            // malformed key, with or without a colon, and the next line handles that before the lookup.
            NamespacedKey nk = k.contains(":") ? NamespacedKey.fromString(k) : NamespacedKey.fromString("minecraft:" + k);
            Advancement a = nk == null ? null : Bukkit.getAdvancement(nk);
            // An advancement the server does not know gives false, not an exception.
            return a != null && p.getAdvancementProgress(a).isDone();
        });

        // ----- distance -----
        r.condition("%location% is within %number% blocks of %location%", (f, s) -> {
            // A non-location value becomes null instead of failing, which makes the final test
            // false.
            Location a = s[0].eval(f) instanceof Location l ? l : null, b = s[2].eval(f) instanceof Location l ? l : null;
            // A non-numeric radius becomes 0, which still matches two identical points in the same
            // world.
            double n = s[1].eval(f) instanceof Number x ? x.doubleValue() : 0;
            // The world identity check comes first because Bukkit's distanceSquared throws for
            // different worlds. Comparing squares avoids a square root: radius 3 with points 2
            // apart on two axes gives 8 <= 9, true. A negative radius squares to a positive value,
            // so -3 acts like 3.
            return a != null && b != null && a.getWorld() == b.getWorld() && a.distanceSquared(b) <= n * n;
        });
    }
}
