/*
 * Registers the server-facing script effects on a Registry. Each effect is a pattern string paired
 * with a lambda that evaluates its argument expressions against the running Frame and then calls
 * Bukkit or Adventure APIs. The helpers at the top do the shared work: they turn expressions into
 * text, lists and numbers with defaults, find the implicit message target from the frame's command
 * data or event, and raise VextentException for unusable values. The PaperState passed to register
 * is shared by the lambdas, which read and write its boss bar map, last spawned entity, console
 * command switch and explosion cap. Argument slot a[i] follows the order of the placeholders in
 * the pattern, and the code treats a null slot as an omitted optional part.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.script.CommandData;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Built-in effects that touch the server: messages, attributes, kicks, items, world, sounds,
 * particles, commands.
 */
final class PaperEffects {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private PaperEffects() {}

    // ---- Shared helpers ----

    static String txt(Frame frame, Expr expr) {
        // A null result becomes empty text instead of going through Values.toText.
        Object value = expr.eval(frame);
        return value == null ? "" : Values.toText(value);
    }

    static List<Object> many(Frame frame, Expr expr) {
        // A null expression stands for an omitted optional part and yields an empty list, so the
        // loops that consume it do nothing.
        return expr == null ? List.of() : Values.list(expr.eval(frame));
    }

    /**
     * Falls back to dflt both when the part is omitted and when it evaluates to something other
     * than a Number, such as null or text. Any Number kind is widened to double.
     */
    static double num(Frame frame, Expr expr, double dflt) {
        if (expr == null) return dflt;
        Object value = expr.eval(frame);
        return value instanceof Number n ? n.doubleValue() : dflt;
    }

    /** Who a message goes to when no explicit target is given: the command or event subject. */
    static CommandSender implicit(Frame frame) {
        // Command context is checked before the event, so a sender from CommandData wins even when
        // an event is also present. Event types are then tried in order and the first match
        // supplies the player. A null result is turned into needTarget by the callers.
        Object extra = frame.extra;
        if (extra instanceof CommandData d && d.ctx.sender() instanceof CommandSender s) return s;
        Object event = frame.event;
        if (event instanceof PlayerEvent pe) return pe.getPlayer();
        if (event instanceof BlockBreakEvent bb) return bb.getPlayer();
        if (event instanceof BlockPlaceEvent bp) return bp.getPlayer();
        // An EntityEvent only counts when its entity is a player, so events about mobs fall
        // through to the later checks.
        if (event instanceof EntityEvent ee && ee.getEntity() instanceof Player p) return p;
        // getWhoClicked may be any human entity, and only a Player is accepted.
        if (event instanceof InventoryClickEvent ic && ic.getWhoClicked() instanceof Player p) return p;
        if (event instanceof InventoryCloseEvent ic && ic.getPlayer() instanceof Player p) return p;
        if (event instanceof PlayerDeathEvent pd) return pd.getEntity();
        return null;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw needTarget(...) and the
     * compiler sees the branch end.
     */
    static VextentException needTarget(String verb) {
        return VextentException.runtime(
                "'" + verb + "' has no player to act on here.",
                "Say who: add 'to <player>'.");
    }

    /**
     * Any value that is not a Location, null included, becomes a type error that names the verb,
     * so the script author can see which effect failed.
     */
    static Location loc(Object value, String verb) {
        if (value instanceof Location l) return l;
        throw VextentException.type("Expected a location for " + verb + " but received "
                + Types.describe(value) + ".", null);
    }

    /**
     * Skips values that are not items and skips air stacks. Each stack is cloned so the inventory
     * gets its own copy, and the same list stays usable for the next player. addItem returns the
     * stacks that did not fit.
     */
    private static void items(Frame frame, Player player, List<Object> stacks) {
        for (Object o : stacks) {
            if (!(o instanceof ItemStack stack) || stack.getType().isAir()) continue;
            Map<Integer, ItemStack> left = player.getInventory().addItem(stack.clone());
            // Whatever does not fit is dropped at the player's feet.
            for (ItemStack dropped : left.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), dropped);
            }
        }
    }

    /**
     * Matches the enum name after trimming and upper-casing, so " red " becomes RED. An unknown
     * name becomes a runtime error that lists every color in lower case.
     */
    private static BossBar.Color color(String name) {
        try {
            return BossBar.Color.valueOf(name.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw VextentException.runtime("Unknown boss bar color '" + name + "'.",
                    "Use one of: " + String.join(", ",
                            Arrays.stream(BossBar.Color.values())
                                    .map(c -> c.name().toLowerCase(Locale.ROOT)).toList()));
        }
    }

    /**
     * Spaces become underscores and the "segmented" wording is mapped to NOTCHED. For example,
     * "segmented 6" becomes SEGMENTED_6, then NOTCHED_6, and "solid" becomes PROGRESS. A bare
     * "segmented" has no underscore, so it turns into NOTCHED_SEGMENTED and fails with the style
     * hint.
     */
    private static BossBar.Overlay style(String name) {
        String s = name.strip().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (s.startsWith("SEGMENTED")) s = "NOTCHED_" + s.substring(s.indexOf('_') + 1);
        if (s.equals("SOLID")) s = "PROGRESS";
        try {
            return BossBar.Overlay.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw VextentException.runtime("Unknown boss bar style '" + name + "'.",
                    "Use one of: solid, notched_6, notched_10, notched_12, notched_20");
        }
    }

    private static BossBar bar(PaperState s, String id) {
        // The id is lower-cased on lookup, as it is in create and delete, so boss bar ids match
        // regardless of case.
        BossBar b = s.bossbars.get(id.toLowerCase(Locale.ROOT));
        if (b == null) {
            throw VextentException.runtime("No boss bar named '" + id + "'.",
                    "Create it first: create bossbar \"" + id + "\" titled \"...\"");
        }
        return b;
    }

    // ---- Registration ----

    static void register(Registry r, PaperState s, Plugin plugin) {
        // Messaging.
        r.effect("(send|message) %texts% to %commandsenders%", true, (f, a) -> {
            // The messages are evaluated once and reused for every recipient. Recipient values
            // that are not CommandSenders are skipped without an error.
            List<Object> msgs = many(f, a[0]);
            for (Object o : many(f, a[1])) {
                if (!(o instanceof CommandSender sender)) continue;
                for (Object m : msgs) sender.sendMessage(Text.color(Values.toText(m)));
            }
        });
        r.effect("(message|send) %texts%", true, (f, a) -> {
            // With no explicit target, the command sender or event subject receives the message,
            // and a missing subject is an error.
            CommandSender sender = implicit(f);
            if (sender == null) throw needTarget("message");
            for (Object m : many(f, a[0])) sender.sendMessage(Text.color(Values.toText(m)));
        });
        r.effect("broadcast %texts% [with permission %text%]", true, (f, a) -> {
            // Without a permission the message goes to everyone. With one, Bukkit.broadcast sends
            // it only to senders that hold that permission.
            String perm = a[1] == null ? null : txt(f, a[1]);
            for (Object m : many(f, a[0])) {
                Component c = Text.color(Values.toText(m));
                if (perm == null) Bukkit.broadcast(c);
                else Bukkit.broadcast(c, perm);
            }
        });
        r.effect("send action bar %text% to %players%", true, (f, a) -> {
            Component c = Text.color(txt(f, a[0]));
            for (Object o : many(f, a[1])) if (o instanceof Player p) p.sendActionBar(c);
        });
        r.effect("send title %text% [with subtitle %text%] to %players% [for %timespan%]", true, (f, a) -> {
            Component title = Text.color(txt(f, a[0]));
            Component sub = a[1] == null ? Component.empty() : Text.color(txt(f, a[1]));
            // Stay time defaults to 3000 ms, and fade in and fade out are fixed at 500 ms each. A
            // title shown "for 5 seconds" is therefore on screen for about 6000 ms in total.
            long stay = 3000;
            // The duration only counts when the expression yields a Timespan. Any other value
            // keeps the default.
            if (a[3] != null && a[3].eval(f) instanceof Timespan t) stay = t.millis();
            Title t = Title.title(title, sub, Title.Times.times(
                    Duration.ofMillis(500), Duration.ofMillis(stay), Duration.ofMillis(500)));
            for (Object o : many(f, a[2])) if (o instanceof Player p) p.showTitle(t);
        });
        r.effect("clear title of %players%", true, (f, a) -> {
            for (Object o : many(f, a[0])) if (o instanceof Player p) p.clearTitle();
        });
        r.effect("kick %players% [(because|for|with reason) %text%]", true, (f, a) -> {
            // An omitted reason kicks with the plain text "Kicked".
            Component reason = a[1] == null ? Component.text("Kicked") : Text.color(txt(f, a[1]));
            for (Object o : many(f, a[0])) if (o instanceof Player p) p.kick(reason);
        });

        // Living entities: health, damage, death, teleport.
        r.effect("heal %livingentities% [by %number%]", true, (f, a) -> {
            for (Object o : many(f, a[0])) if (o instanceof LivingEntity e) {
                // The cap comes from the MAX_HEALTH attribute, or 20 when the entity has none.
                // Without "by", health is set to the cap. With it, the gain is clipped at the cap,
                // so health 15 with a cap of 20 healed by 10 ends at 20.
                var max = e.getAttribute(Attribute.MAX_HEALTH);
                double cap = max == null ? 20 : max.getValue();
                e.setHealth(a[1] == null ? cap : Math.min(cap, e.getHealth() + num(f, a[1], 0)));
            }
        });
        r.effect("feed %players%", true, (f, a) -> {
            for (Object o : many(f, a[0])) if (o instanceof Player p) {
                // Food level and saturation are both set to 20.
                p.setFoodLevel(20);
                p.setSaturation(20f);
            }
        });
        r.effect("damage %livingentities% by %number%", true, (f, a) -> {
            // The amount is evaluated once for all targets. A missing or non-number amount deals
            // 0.
            double amount = num(f, a[1], 0);
            for (Object o : many(f, a[0])) if (o instanceof LivingEntity e) e.damage(amount);
        });
        r.effect("kill %livingentities%", true, (f, a) -> {
            for (Object o : many(f, a[0])) if (o instanceof LivingEntity e) e.setHealth(0);
        });
        r.effect("teleport %entities% to %location%", true, (f, a) -> {
            // The location is checked before any entity moves, so a wrong type moves nobody.
            Location target = loc(a[1].eval(f), "teleport");
            for (Object o : many(f, a[0])) if (o instanceof Entity e) e.teleport(target);
        });

        // Items.
        r.effect("give %items% to %players%", true, (f, a) -> {
            // The item list is evaluated once and shared across players, and items clones each
            // stack per player.
            List<Object> stacks = many(f, a[0]);
            for (Object o : many(f, a[1])) if (o instanceof Player p) {
                items(f, p, stacks);
            }
        });
        r.effect("drop %items% at %location%", true, (f, a) -> {
            Location at = loc(a[1].eval(f), "drop");
            // Non-items and air are skipped here too. Each drop is a clone, so the script's stack
            // value is not handed to the world.
            for (Object o : many(f, a[0])) if (o instanceof ItemStack stack && !stack.getType().isAir()) {
                at.getWorld().dropItemNaturally(at, stack.clone());
            }
        });

        // Sounds and particles.
        r.effect("play sound %text% [with volume %number%] [with pitch %number%] to %players%", true, (f, a) -> {
            // The key goes through sound, and volume and pitch default to 1. It is played at each
            // player's own location through Player.playSound.
            String key = sound(txt(f, a[0]));
            float vol = (float) num(f, a[1], 1), pit = (float) num(f, a[2], 1);
            for (Object o : many(f, a[3])) if (o instanceof Player p) {
                p.playSound(p.getLocation(), key, vol, pit);
            }
        });
        r.effect("play sound %text% [with volume %number%] [with pitch %number%] at %location%", true, (f, a) -> {
            // The location sits in slot 3 because the two optional number parts and the sound come
            // before it.
            Location at = loc(a[3].eval(f), "play sound");
            at.getWorld().playSound(at, sound(txt(f, a[0])),
                    (float) num(f, a[1], 1), (float) num(f, a[2], 1));
        });
        r.effect("show %integer% [of] %particle% [particles] at %location% [with spread %number%]", true, (f, a) -> {
            Location at = loc(a[2].eval(f), "show particle");
            // The count is clamped to the range 1 to 5000 after truncation. An omitted count gives
            // 1, 0 gives 1 and 10000 gives 5000.
            int count = (int) Math.min(5000, Math.max(1, num(f, a[0], 1)));
            double spread = num(f, a[3], 0);
            try {
                // The spread is used as the offset on all three axes, and the final 0 is the extra
                // value passed to spawnParticle. Particles that need a data object throw
                // IllegalArgumentException, which is turned into a script error below.
                at.getWorld().spawnParticle((Particle) a[1].eval(f), at, count, spread, spread, spread, 0);
            } catch (IllegalArgumentException e) {
                throw VextentException.runtime(
                        "This particle needs extra data and is not supported yet.",
                        "Use a particle without options, such as flame, heart or smoke.");
            }
        });

        // Commands.
        r.effect("(execute|run) console command %text%", true, (f, a) -> {
            // The switch is read from shared state each time the effect runs, not once at
            // registration.
            if (!s.consoleCommands) {
                throw new VextentException(ErrorCategory.SECURITY,
                        "Running console commands from scripts is disabled", null,
                        "Set security.console-commands: true in config.yml.", null);
            }
            String cmd = txt(f, a[0]);
            // A leading slash is removed because dispatchCommand expects the bare command, so
            // "/say hi" runs as "say hi".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    cmd.startsWith("/") ? cmd.substring(1) : cmd);
        });
        r.effect("make %players% (execute|run) command %text%", true, (f, a) -> {
            String cmd = txt(f, a[1]);
            // The slash is stripped once, before the command is dispatched for each player.
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            for (Object o : many(f, a[0])) if (o instanceof Player p) Bukkit.dispatchCommand(p, cmd);
        });

        // World.
        r.effect("spawn %entitytype% at %location%", true, (f, a) -> {
            Location at = loc(a[1].eval(f), "spawn");
            EntityType type = (EntityType) a[0].eval(f);
            // Null and non-spawnable types are rejected before the world is touched.
            if (type == null || !type.isSpawnable()) {
                throw VextentException.runtime("Cannot spawn " + type + ".",
                        "Pick a spawnable entity type such as zombie or pig.");
            }
            // Records the new entity in shared state.
            s.lastSpawned = at.getWorld().spawnEntity(at, type);
        });
        r.effect("spawn %integer% [of] %entitytype% at %location%", true, (f, a) -> {
            Location at = loc(a[2].eval(f), "spawn");
            EntityType type = (EntityType) a[1].eval(f);
            // The count is truncated and capped at 200, so 500 spawns 200. A count of zero or
            // below runs the loop zero times.
            long n = Math.min(200, (long) num(f, a[0], 1));
            if (type == null || !type.isSpawnable()) {
                throw VextentException.runtime("Cannot spawn " + type + ".",
                        "Pick a spawnable entity type such as zombie or pig.");
            }
            // Each spawn overwrites lastSpawned, so after the loop it holds the final entity.
            for (long i = 0; i < n; i++) s.lastSpawned = at.getWorld().spawnEntity(at, type);
        });
        r.effect("strike lightning at %location%", true, (f, a) -> {
            Location at = loc(a[0].eval(f), "strike lightning");
            at.getWorld().strikeLightning(at);
        });
        r.effect("create explosion of power %number% at %location% [with fire]", true, (f, a) -> {
            Location at = loc(a[1].eval(f), "create explosion");
            // Power is clamped between 0 and the configured maxExplosionPower. A negative or
            // missing power gives 0.
            double power = Math.min(s.maxExplosionPower, Math.max(0, num(f, a[0], 0)));
            // Fire is set only when a third argument is present and evaluates to Boolean.TRUE.
            at.getWorld().createExplosion(at, (float) power, a[2] != null && Boolean.TRUE.equals(a[2].eval(f)));
        });

        // Potion effects.
        r.effect("apply [potion] %potioneffecttype% [(of tier|level) %integer%] to %livingentities% [for %timespan%]", true, (f, a) -> {
            PotionEffectType type = (PotionEffectType) a[0].eval(f);
            // Script tiers start at 1 and amplifiers at 0, so tier 3 gives amplifier 2. An omitted
            // tier defaults to 1 and gives 0, and tiers of 0 or below are clamped to 0.
            int amp = (int) Math.max(0, num(f, a[1], 1) - 1);
            int ticks = 600;                    // 30 seconds by default
            // Only a Timespan value replaces the 600-tick default.
            if (a[3] != null && a[3].eval(f) instanceof Timespan t) {
                // The tick count is capped at Integer.MAX_VALUE before it is narrowed to int.
                ticks = (int) Math.min(Integer.MAX_VALUE, t.ticks());
            }
            for (Object o : many(f, a[2])) if (o instanceof LivingEntity e) {
                e.addPotionEffect(new PotionEffect(type, ticks, amp));
            }
        });
        r.effect("remove potion effect %potioneffecttype% from %livingentities%", true, (f, a) -> {
            PotionEffectType type = (PotionEffectType) a[0].eval(f);
            for (Object o : many(f, a[1])) if (o instanceof LivingEntity e) e.removePotionEffect(type);
        });
        r.effect("clear potion effects of %livingentities%", true, (f, a) -> {
            for (Object o : many(f, a[0])) if (o instanceof LivingEntity e) {
                // The loop walks a copy of the active effects, so removing each type does not
                // change the collection being iterated.
                for (PotionEffect eff : new ArrayList<>(e.getActivePotionEffects())) {
                    e.removePotionEffect(eff.getType());
                }
            }
        });

        // Inventories.
        r.effect("open %inventory% to %players%", true, (f, a) -> {
            // The inventory is evaluated once. Its type is only checked by get() inside the loop,
            // so a wrong value raises no error when the player list is empty.
            InventoryRef inv = new InventoryRef(a[0].eval(f));
            for (Object o : many(f, a[1])) if (o instanceof Player p) p.openInventory(inv.get());
        });
        r.effect("close inventory of %players%", true, (f, a) -> {
            for (Object o : many(f, a[0])) if (o instanceof Player p) p.closeInventory();
        });

        // Custom events: "trigger event" fires one carrying a name and a map of data.
        r.effect("trigger event %text% [with data %map%]", true, (f, a) -> {
            Map<Object, Object> data = new LinkedHashMap<>();
            // Only a Map value is copied, into a LinkedHashMap that keeps its entry order. Any
            // other value leaves the data empty.
            if (a[1] != null && a[1].eval(f) instanceof Map<?, ?> m) data.putAll(m);
            // callEvent runs the registered listeners before this effect returns.
            Bukkit.getPluginManager().callEvent(new CustomEvent(txt(f, a[0]), data));
        });

        // Login control: only meaningful in "on pre login".
        r.effect("deny login with %text%", false, (f, a) -> {
            Object event = f.event;
            // Any other event, or no event at all, is a script error.
            if (!(event instanceof AsyncPlayerPreLoginEvent e)) {
                throw VextentException.runtime(
                        "'deny login' only works in 'on pre login'.", null);
            }
            // Refuses the login with the KICK_OTHER result and shows the colored text as the
            // message.
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    Text.color(txt(f, a[0])));
        });

        // Advancements. Granting awards every remaining criterion; revoking takes back every
        // awarded one.
        r.effect("grant advancement %text% to %players%", true, (f, a) -> {
            // The advancement is resolved before the loop, so an unknown key fails even with no
            // players.
            Advancement adv = advancement(txt(f, a[0]));
            for (Object o : many(f, a[1])) if (o instanceof Player p) {
                AdvancementProgress pr = p.getAdvancementProgress(adv);
                // Awarding every remaining criterion completes the advancement for that player.
                for (String crit : pr.getRemainingCriteria()) pr.awardCriteria(crit);
            }
        });
        r.effect("revoke advancement %text% from %players%", true, (f, a) -> {
            Advancement adv = advancement(txt(f, a[0]));
            for (Object o : many(f, a[1])) if (o instanceof Player p) {
                AdvancementProgress pr = p.getAdvancementProgress(adv);
                // Revoking every awarded criterion resets the player's progress on it.
                for (String crit : pr.getAwardedCriteria()) pr.revokeCriteria(crit);
            }
        });

        // Boss bars. Showing and hiding are per player, so they are separate verbs.
        r.effect("create bossbar %text% titled %text% [with color %text%] [with style %text%]", true, (f, a) -> {
            // Any bar with the same id is hidden from every online player before it is replaced.
            // Otherwise players would keep a bar that is no longer in the map and can no longer be
            // updated or hidden by id.
            String id = txt(f, a[0]).toLowerCase(Locale.ROOT);
            BossBar old = s.bossbars.remove(id);
            if (old != null) {
                for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(old);
            }
            // A new bar starts full at progress 1, white and solid unless color or style is given.
            s.bossbars.put(id, BossBar.bossBar(
                    Text.color(txt(f, a[1])), 1f,
                    a[2] == null ? BossBar.Color.WHITE : color(txt(f, a[2])),
                    a[3] == null ? BossBar.Overlay.PROGRESS : style(txt(f, a[3]))));
        });
        r.effect("set bossbar %text% progress to %number%", true, (f, a) -> {
            // Progress is clamped to the range 0 to 1, so 1.5 gives 1 and -0.2 gives 0. An omitted
            // or non-number value gives 1.
            bar(s, txt(f, a[0])).progress((float) Math.max(0, Math.min(1, num(f, a[1], 1))));
        });
        r.effect("set bossbar %text% title to %text%", true, (f, a) -> {
            bar(s, txt(f, a[0])).name(Text.color(txt(f, a[1])));
        });
        r.effect("show bossbar %text% to %players%", true, (f, a) -> {
            // bar throws for an unknown id before any player is touched.
            BossBar b = bar(s, txt(f, a[0]));
            for (Object o : many(f, a[1])) if (o instanceof Player p) p.showBossBar(b);
        });
        r.effect("hide bossbar %text% from %players%", true, (f, a) -> {
            BossBar b = bar(s, txt(f, a[0]));
            for (Object o : many(f, a[1])) if (o instanceof Player p) p.hideBossBar(b);
        });
        r.effect("delete bossbar %text%", true, (f, a) -> {
            // Deleting an id that does not exist does nothing.
            BossBar b = s.bossbars.remove(txt(f, a[0]).toLowerCase(Locale.ROOT));
            if (b != null) for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(b);
        });

        // Scoreboards. Each player gets a fresh scoreboard of their own.
        r.effect("show sidebar titled %text% with %texts% to %players%", true, (f, a) -> {
            Component title = Text.color(txt(f, a[0]));
            List<Object> lines = many(f, a[1]);
            // The 15-line limit is checked before any scoreboard is built.
            if (lines.size() > 15) {
                throw VextentException.runtime("A sidebar shows at most 15 lines but got "
                        + lines.size() + ".", null);
            }
            for (Object o : many(f, a[2])) if (o instanceof Player p) {
                // Each player gets a new scoreboard, so sidebars for different players never share
                // entries.
                Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();
                // The fixed objective name cannot clash, because every board here is new.
                Objective obj = sb.registerNewObjective("vextent", Criteria.DUMMY, title);
                obj.setDisplaySlot(DisplaySlot.SIDEBAR);
                // Scores count down from the line count, so the first line gets the highest score
                // and is shown at the top. Three lines score 3, 2 and 1.
                int score = lines.size();
                Set<String> used = new HashSet<>();
                for (Object l : lines) {
                    // Identical lines would share one entry; keep them apart by appending a
                    // reset until distinct. Entries are capped at 64 characters, and the cap cuts
                    // the text rather than the resets.
                    String line = Values.toText(l), text = Text.section(Text.color(line));
                    // A first entry longer than 64 characters is cut to 64.
                    String entry = text.length() > 64 ? text.substring(0, 64) : text;
                    // For two identical lines "Hi", the second tries n = 1 and becomes "Hi§r". A
                    // third line becomes "Hi§r§r". A long text with n = 1 keeps its first 62
                    // characters plus the reset, for 64 in total. With at most 15 lines, n stays
                    // small enough that 64 - 2n never falls below 34.
                    for (int n = 1; !used.add(entry); n++) entry = text.substring(0, Math.min(text.length(), 64 - 2 * n)) + "§r".repeat(n);
                    obj.getScore(entry).setScore(score--);
                }
                // Replaces whatever scoreboard the player had. hide sidebar restores the main
                // scoreboard.
                p.setScoreboard(sb);
            }
        });
        r.effect("hide sidebar from %players%", true, (f, a) -> {
            for (Object o : many(f, a[0])) if (o instanceof Player p) {
                // Going back to the main scoreboard also brings back the teams that live on it.
                p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
        });

        // Teams live on the main server scoreboard.
        r.effect("create team %text%", true, (f, a) -> {
            String name = txt(f, a[0]);
            Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
            // Creating an existing team is a no-op, so the effect can run on every start without
            // an error.
            if (sb.getTeam(name) == null) sb.registerNewTeam(name);
        });
        r.effect("delete team %text%", true, (f, a) -> {
            Team t = Bukkit.getScoreboardManager().getMainScoreboard().getTeam(txt(f, a[0]));
            // Deleting a missing team does nothing, unlike the team helper, which throws.
            if (t != null) t.unregister();
        });
        r.effect("add %players% to team %text%", true, (f, a) -> {
            // The team must exist, otherwise team throws before any player is added.
            Team t = team(txt(f, a[1]));
            for (Object o : many(f, a[0])) if (o instanceof Player p) t.addPlayer(p);
        });
        r.effect("remove %players% from team %text%", true, (f, a) -> {
            Team t = team(txt(f, a[1]));
            for (Object o : many(f, a[0])) if (o instanceof Player p) t.removePlayer(p);
        });
        r.effect("set team %text% prefix to %text%", true, (f, a) ->
                team(txt(f, a[0])).prefix(Text.color(txt(f, a[1]))));
        r.effect("set team %text% suffix to %text%", true, (f, a) ->
                team(txt(f, a[0])).suffix(Text.color(txt(f, a[1]))));
        r.effect("set team %text% friendly fire to %boolean%", true, (f, a) ->
                team(txt(f, a[0])).setAllowFriendlyFire(Boolean.TRUE.equals(a[1].eval(f))));
    }

    private static Team team(String name) {
        // Looks up the team on the main scoreboard, the same one create and delete use, and throws
        // with a creation hint when it is missing.
        Team t = Bukkit.getScoreboardManager().getMainScoreboard().getTeam(name);
        if (t == null) {
            throw VextentException.runtime("No team named '" + name + "'.",
                    "Create it first: create team \"" + name + "\"");
        }
        return t;
    }

    private static Advancement advancement(String key) {
        // A key without a namespace gets "minecraft:" added, so story/mine_stone becomes
        // minecraft:story/mine_stone. A malformed key gives null from fromString and is reported
        // as unknown.
        NamespacedKey k = key.contains(":")
                ? NamespacedKey.fromString(key) : NamespacedKey.fromString("minecraft:" + key);
        Advancement a = k == null ? null : Bukkit.getAdvancement(k);
        if (a == null) {
            throw VextentException.runtime("Unknown advancement '" + key + "'.",
                    "Use the full key, for example story/mine_stone or minecraft:story/mine_stone.");
        }
        return a;
    }

    /** Normalises a sound key: trimmed, lower case, spaces turned into underscores. */
    private static String sound(String raw) {
        return raw.strip().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Wraps an inventory expression value.
     */
    private record InventoryRef(Object inv) {
        /**
         * The type check is deferred until the inventory is actually needed, and any non-Inventory
         * value, null included, becomes a type error.
         */
        Inventory get() {
            if (inv instanceof Inventory i) return i;
            throw VextentException.type("Expected an inventory but received "
                    + Types.describe(inv) + ".", null);
        }
    }
}
