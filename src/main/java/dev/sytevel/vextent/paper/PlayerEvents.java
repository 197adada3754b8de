/*
 * Declares the player-facing and console-command triggers of the script language on a Registry
 * through one EventKit builder. For each trigger, register chains an id, the Bukkit or Paper event
 * class and its script patterns, then named values with a type and a getter. Where a second lambda
 * is given, it is a setter that writes the script's value back into the event. Some triggers also
 * add a filter over the event and the pattern's parsed arguments, aliases, an async mark or help
 * text, and the small static helpers above register feed those filters and message setters.
 */
package dev.sytevel.vextent.paper;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;

import io.papermc.paper.event.player.AbstractRespawnEvent;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Registers the player and server command events with their event values.
 */
final class PlayerEvents {
    /**
     * Holds only static members, so the constructor is private and never called.
     */
    private PlayerEvents() {
    }

    /**
     * Turns a script value into a message component for the event setters; a value whose string
     * form is empty yields null rather than an empty component, so assigning "" hands null to
     * setters such as joinMessage, quitMessage or deathMessage.
     */
    private static Component comp(Object o) {
        String s = EventKit.str(o);
        return s.isEmpty() ? null : Text.color(s);
    }

    /**
     * True only for a right click on a block or in the air made with the main hand; Bukkit raises
     * PlayerInteractEvent per hand, so the hand check keeps one click from firing a trigger twice
     * through the off hand.
     */
    private static boolean right(PlayerInteractEvent e) {
        return (e.getAction() == Action.RIGHT_CLICK_BLOCK || e.getAction() == Action.RIGHT_CLICK_AIR)
                && e.getHand() == EquipmentSlot.HAND;
    }

    /**
     * Mirror of right for left clicks, with the same main-hand restriction.
     */
    private static boolean left(PlayerInteractEvent e) {
        return (e.getAction() == Action.LEFT_CLICK_BLOCK || e.getAction() == Action.LEFT_CLICK_AIR)
                && e.getHand() == EquipmentSlot.HAND;
    }

    /**
     * Applies the optional material from the "click on %material%" patterns; with no argument, or
     * a null one from the patterns that lack it, every click matches.
     */
    private static boolean blockMatches(PlayerInteractEvent e, Object[] args) {
        if (args.length == 0 || args[0] == null) {
            return true;
        }
        // An air click has no clicked block, so a pattern naming a material never matches it; if
        // args[0] is the Material STONE, only a click on a block whose type is STONE passes, and a
        // non-Material argument never passes.
        Block b = e.getClickedBlock();
        return b != null && args[0] instanceof Material m && b.getType() == m;
    }

    /**
     * Each k.ev call starts a new trigger, and the chained v, a, filter, async and doc calls that
     * follow configure that same trigger.
     */
    static void register(Registry r) {
        // One EventKit wraps the Registry for every trigger registered below.
        EventKit k = new EventKit(r);

        // ---- Join / leave / death / respawn ----
        k.ev("player.join", PlayerJoinEvent.class, "[player] (join|login)")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("join message", Types.TEXT, e -> Text.plain(e.joinMessage()),
                        (e, v) -> e.joinMessage(comp(v)));
        // Quit and kick expose their message as a settable TEXT value: the getter goes through
        // Text.plain, while the setter goes through comp, so an empty string becomes null; the
        // quit reason is an enum turned into text by EventKit.nm.
        k.ev("player.quit", PlayerQuitEvent.class, "[player] (quit|leave|disconnect)")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("quit message", Types.TEXT, e -> Text.plain(e.quitMessage()),
                        (e, v) -> e.quitMessage(comp(v)))
                .v("quit reason", Types.TEXT, e -> EventKit.nm(e.getReason()));
        // The kick reason is read-only here; only the leave message has a setter.
        k.ev("player.kick", PlayerKickEvent.class, "[player] kick")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("kick reason", Types.TEXT, e -> Text.plain(e.reason()))
                .v("leave message", Types.TEXT, e -> Text.plain(e.leaveMessage()),
                        (e, v) -> e.leaveMessage(comp(v)));

        // The victim is exposed as "player" with the alias "victim"; attacker is the victim's
        // killer, which Bukkit reports as null when no player is credited. The boolean setters use
        // Boolean.TRUE.equals, so any value other than true, null included, sets false. Dropped
        // exp is widened to long for INTEGER and narrowed back through EventKit.inum.
        k.ev("player.death", PlayerDeathEvent.class, "player death", "death of player")
                .v("player", PaperTypes.PLAYER, PlayerDeathEvent::getEntity).a("victim", "player")
                .v("attacker", PaperTypes.ENTITY, e -> e.getEntity().getKiller())
                .v("death message", Types.TEXT, e -> Text.plain(e.deathMessage()),
                        (e, v) -> e.deathMessage(comp(v)))
                .v("keep inventory", Types.BOOLEAN,
                        PlayerDeathEvent::getKeepInventory, (e, v) -> e.setKeepInventory(Boolean.TRUE.equals(v)))
                .v("keep level", Types.BOOLEAN,
                        PlayerDeathEvent::getKeepLevel, (e, v) -> e.setKeepLevel(Boolean.TRUE.equals(v)))
                .v("dropped exp", Types.INTEGER, e -> (long) e.getDroppedExp(),
                        (e, v) -> e.setDroppedExp(EventKit.inum(v)));

        // The respawn location setter ignores any value that is not a Location, leaving the
        // event's location unchanged; bed spawn is read-only.
        k.ev("player.respawn", PlayerRespawnEvent.class, "[player] respawn")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("respawn location", PaperTypes.LOCATION, AbstractRespawnEvent::getRespawnLocation,
                        (e, v) -> {
                            if (v instanceof Location l) {
                                e.setRespawnLocation(l);
                            }
                        }
                )
                .v("bed spawn", Types.BOOLEAN, AbstractRespawnEvent::isBedSpawn);

        // ---- Movement ----
        k.ev("player.teleport", PlayerTeleportEvent.class, "[player] teleport")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("from", PaperTypes.LOCATION, PlayerMoveEvent::getFrom)
                .v("to", PaperTypes.LOCATION, PlayerMoveEvent::getTo,
                        (e, v) -> {
                            // Same guard as for respawn: only a Location replaces the teleport
                            // target, so assigning text or null to "to" has no effect.
                            // PlayerTeleportEvent is a subclass of PlayerMoveEvent, which is why
                            // this trigger can use PlayerMoveEvent::getFrom.
                            if (v instanceof Location l) {
                                e.setTo(l);
                            }
                        }
                )
                .v("cause", Types.TEXT, e -> EventKit.nm(e.getCause()));
        // Unlike teleport, plain movement exposes from and to without setters.
        k.ev("player.move", PlayerMoveEvent.class, "[player] (move|walk)")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("from", PaperTypes.LOCATION, PlayerMoveEvent::getFrom)
                .v("to", PaperTypes.LOCATION, PlayerMoveEvent::getTo)
                .doc("Fires several times per second per player. Keep handlers short and check for "
                        + "block changes with 'if block of from is not block of to'.");

        // ---- Interaction ----
        k.ev("player.rightclick", PlayerInteractEvent.class,
                        "[player] right click on block", "[player] right click on %material%", "[player] right click", "[player] rightclick")
                .filter((e, args) -> right(e) && blockMatches(e, args))
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, PlayerInteractEvent::getClickedBlock).a("clicked block", "block")
                .v("item", PaperTypes.ITEM, PlayerInteractEvent::getItem).a("tool", "item")
                .v("action", Types.TEXT, e -> EventKit.nm(e.getAction()))
                .v("block face", Types.TEXT, e -> EventKit.nm(e.getBlockFace()));
        // Left clicks use the right-click shape with the left helper swapped in, and expose no
        // block face value.
        k.ev("player.leftclick", PlayerInteractEvent.class,
                        "[player] left click on block", "[player] left click on %material%", "[player] left click", "[player] leftclick")
                .filter((e, args) -> left(e) && blockMatches(e, args))
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, PlayerInteractEvent::getClickedBlock).a("clicked block", "block")
                .v("item", PaperTypes.ITEM, PlayerInteractEvent::getItem).a("tool", "item")
                .v("action", Types.TEXT, e -> EventKit.nm(e.getAction()));
        // Generic interact drops only the off-hand firing, so any action reaches it, including
        // physical ones such as stepping on a pressure plate; block is null for air clicks.
        k.ev("player.interact", PlayerInteractEvent.class, "[player] interact")
                .filter((e, args) -> e.getHand() == EquipmentSlot.HAND)
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, PlayerInteractEvent::getClickedBlock).a("clicked block", "block")
                .v("item", PaperTypes.ITEM, PlayerInteractEvent::getItem)
                .v("action", Types.TEXT, e -> EventKit.nm(e.getAction()));
        // Entity clicks are filtered by hand and, when the pattern gave an entity type, by
        // identity with the clicked entity's type; if args[0] is EntityType COW, only clicks on
        // entities whose getType() is COW pass.
        k.ev("player.interact.entity", PlayerInteractEntityEvent.class,
                        "[player] right click on entity", "[player] right click on %entitytype%")
                .filter((e, args) -> e.getHand() == EquipmentSlot.HAND
                        && (args.length == 0 || args[0] == null
                        || args[0] == e.getRightClicked().getType()))
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("entity", PaperTypes.ENTITY, PlayerInteractEntityEvent::getRightClicked)
                .a("clicked entity", "entity");

        // ---- Chat / commands ----
        k.ev("player.chat", AsyncChatEvent.class, "[player] chat")
                .async()
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("message", Types.TEXT, e -> Text.plain(e.message()),
                        (e, v) -> e.message(Text.color(EventKit.str(v))))
                .doc("Runs asynchronously. Wrap Bukkit calls in 'sync:'.");
        // The chat trigger above is marked async and its setter colors the string directly rather
        // than through comp, so an empty message is not turned into null. For player commands,
        // getMessage() includes the leading slash that the filter and getters strip and the setter
        // puts back.
        k.ev("player.command", PlayerCommandPreprocessEvent.class,
                        "[player] command", "[player] command %text%")
                .filter((e, args) -> {
                    // Without a %text% argument every command matches.
                    if (args.length == 0 || args[0] == null) {
                        return true;
                    }
                    // The slash is dropped before the label is cut at the first space: "/tp Steve
                    // 0" gives m "tp Steve 0", sp 2 and label "tp"; a message without spaces is
                    // its own label.
                    String m = e.getMessage().substring(1);
                    int sp = m.indexOf(' ');
                    String label = sp < 0 ? m : m.substring(0, sp);
                    // A leading slash in the pattern's text is optional, so both "command /TP" and
                    // "command tp" match "/tp Steve 0", since the label comparison ignores case.
                    String want = EventKit.str(args[0]);
                    if (want.startsWith("/")) {
                        want = want.substring(1);
                    }
                    return label.equalsIgnoreCase(want);
                })
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("command", Types.TEXT, e -> e.getMessage().substring(1),
                        (e, v) -> e.setMessage("/" + EventKit.str(v)))
                .v("label", Types.TEXT, e -> {
                    // The label is recomputed on each read the same way the filter does it, so it
                    // follows any change made through the command setter.
                    String m = e.getMessage().substring(1);
                    int sp = m.indexOf(' ');
                    return sp < 0 ? m : m.substring(0, sp);
                });
        // Unlike the player trigger, the console command text is read and written as is, with no
        // slash added or removed.
        k.ev("server.command", ServerCommandEvent.class, "[server|console] command")
                .v("command", Types.TEXT, ServerCommandEvent::getCommand,
                        (e, v) -> e.setCommand(EventKit.str(v)))
                .v("sender", PaperTypes.ENTITY, e -> null);

        // "from world" comes from the event, while the current world is read from the player,
        // which by the time this event fires is already the destination.
        k.ev("player.worldchange", PlayerChangedWorldEvent.class, "[player] (world change|change world|changed world)")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("from world", PaperTypes.WORLD, PlayerChangedWorldEvent::getFrom)
                .v("world", PaperTypes.WORLD, e -> e.getPlayer().getWorld());
        // The event carries only the new mode, so the old mode is read from the player while the
        // handler runs, before the server applies the change.
        k.ev("player.gamemode", PlayerGameModeChangeEvent.class, "[player] (gamemode|game mode) change")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("new gamemode", PaperTypes.GAMEMODE, PlayerGameModeChangeEvent::getNewGameMode)
                .v("old gamemode", PaperTypes.GAMEMODE, e -> e.getPlayer().getGameMode());
        // The sneak toggle is registered three times on the same event class: once exposing the
        // new state, and twice filtered on it, so "start sneaking" sees only isSneaking true and
        // "stop sneaking" only false.
        k.ev("player.sneak", PlayerToggleSneakEvent.class, "[player] toggle sneak")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("sneaking", Types.BOOLEAN, PlayerToggleSneakEvent::isSneaking);
        k.ev("player.sneak.start", PlayerToggleSneakEvent.class, "[player] start sneaking")
                .filter((e, a) -> e.isSneaking()).v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer);
        k.ev("player.sneak.stop", PlayerToggleSneakEvent.class, "[player] stop sneaking")
                .filter((e, a) -> !e.isSneaking()).v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer);
        k.ev("player.sprint", PlayerToggleSprintEvent.class, "[player] toggle sprint")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("sprinting", Types.BOOLEAN, PlayerToggleSprintEvent::isSprinting);
        // Sprinting follows the same three-way split as sneaking.
        k.ev("player.sprint.start", PlayerToggleSprintEvent.class, "[player] start sprinting")
                .filter((e, a) -> e.isSprinting()).v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer);
        k.ev("player.sprint.stop", PlayerToggleSprintEvent.class, "[player] stop sprinting")
                .filter((e, a) -> !e.isSprinting()).v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer);
        k.ev("player.flight", PlayerToggleFlightEvent.class, "[player] toggle flight")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("flying", Types.BOOLEAN, PlayerToggleFlightEvent::isFlying);

        // ---- Items & inventory ----
        k.ev("player.drop", PlayerDropItemEvent.class, "[player] (drop|item drop)")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("item", PaperTypes.ITEM, e -> e.getItemDrop().getItemStack())
                .v("dropped entity", PaperTypes.ENTITY, PlayerDropItemEvent::getItemDrop);
        // As with drops, "item" is the stack inside the item entity, while "picked entity" is that
        // entity on the ground itself.
        k.ev("player.pickup", PlayerAttemptPickupItemEvent.class, "[player] (pick up|pickup)")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("item", PaperTypes.ITEM, e -> e.getItem().getItemStack())
                .v("picked entity", PaperTypes.ENTITY, PlayerAttemptPickupItemEvent::getItem);
        k.ev("player.consume", PlayerItemConsumeEvent.class, "[player] (consume|eat|drink)")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("item", PaperTypes.ITEM, PlayerItemConsumeEvent::getItem);
        // Every INTEGER getter in this method casts to long, as the slot numbers here do.
        k.ev("player.held", PlayerItemHeldEvent.class, "[player] (item held|hotbar change|change slot)")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("previous slot", Types.INTEGER, e -> (long) e.getPreviousSlot())
                .v("new slot", Types.INTEGER, e -> (long) e.getNewSlot());
        k.ev("player.bed.enter", PlayerBedEnterEvent.class, "[player] bed enter")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("bed", PaperTypes.BLOCK, PlayerBedEnterEvent::getBed);
        k.ev("player.bed.leave", PlayerBedLeaveEvent.class, "[player] bed leave")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("bed", PaperTypes.BLOCK, PlayerBedLeaveEvent::getBed);
        k.ev("player.fish", PlayerFishEvent.class, "[player] fish")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("state", Types.TEXT, e -> EventKit.nm(e.getState()))
                .v("caught", PaperTypes.ENTITY, PlayerFishEvent::getCaught);
        // Besides dropped exp, the exp amount is the only INTEGER value with a setter, narrowed
        // back through EventKit.inum.
        k.ev("player.exp", PlayerExpChangeEvent.class, "[player] exp change")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("amount", Types.INTEGER, e -> (long) e.getAmount(),
                        (e, v) -> e.setAmount(EventKit.inum(v)));
        k.ev("player.level", PlayerLevelChangeEvent.class, "[player] level change")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("old level", Types.INTEGER, e -> (long) e.getOldLevel())
                .v("new level", Types.INTEGER, e -> (long) e.getNewLevel());
        k.ev("player.swaphands", PlayerSwapHandItemsEvent.class, "[player] swap hand items")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("main hand item", PaperTypes.ITEM, PlayerSwapHandItemsEvent::getMainHandItem)
                .v("off hand item", PaperTypes.ITEM, PlayerSwapHandItemsEvent::getOffHandItem);
        // The advancement is exposed as the text of its namespaced key, such as "namespace:path";
        // the message setter uses comp, so an empty string becomes null.
        k.ev("player.advancement", PlayerAdvancementDoneEvent.class,
                        "[player] advancement [done]", "[player] (complete|earn) advancement")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("advancement", Types.TEXT, e -> e.getAdvancement().getKey().toString())
                .v("message", Types.TEXT, e -> Text.plain(e.message()), (e, v) -> e.message(comp(v)));
        k.ev("player.resourcepack", PlayerResourcePackStatusEvent.class, "[player] resource pack status")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("status", Types.TEXT, e -> EventKit.nm(e.getStatus()));
        // Pre-login is not a PlayerEvent and runs before a Player exists, so it exposes name, uuid
        // and address instead of player, and is marked async like chat.
        k.ev("player.prelogin", AsyncPlayerPreLoginEvent.class, "[player] (pre login|prelogin)")
                .async()
                .v("name", Types.TEXT, AsyncPlayerPreLoginEvent::getName)
                .v("uuid", Types.UUID, AsyncPlayerPreLoginEvent::getUniqueId)
                .v("ip address", Types.TEXT, e -> e.getAddress().getHostAddress());
        k.ev("player.itembreak", PlayerItemBreakEvent.class, "[player] item break")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("item", PaperTypes.ITEM, PlayerItemBreakEvent::getBrokenItem);
        k.ev("player.shear", PlayerShearEntityEvent.class, "[player] shear")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("entity", PaperTypes.ENTITY, PlayerShearEntityEvent::getEntity)
                .v("item", PaperTypes.ITEM, PlayerShearEntityEvent::getItem);
        // Bucket empty and fill read block and bucket through getters declared on their common
        // parent PlayerBucketEvent.
        k.ev("player.bucket.empty", PlayerBucketEmptyEvent.class, "[player] bucket empty")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, PlayerBucketEvent::getBlock)
                .v("bucket", PaperTypes.MATERIAL, PlayerBucketEvent::getBucket);
        k.ev("player.bucket.fill", PlayerBucketFillEvent.class, "[player] bucket fill")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, PlayerBucketEvent::getBlock)
                .v("bucket", PaperTypes.MATERIAL, PlayerBucketEvent::getBucket);
        // The portal trigger reuses the teleport shape: from via PlayerMoveEvent, and a to setter
        // that accepts only a Location.
        k.ev("player.portal", PlayerPortalEvent.class, "[player] portal")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("from", PaperTypes.LOCATION, PlayerMoveEvent::getFrom)
                .v("to", PaperTypes.LOCATION, PlayerPortalEvent::getTo,
                        (e, v) -> {
                            if (v instanceof Location l) {
                                e.setTo(l);
                            }
                        }
                );
        // Jump exposes its from and to locations without setters.
        k.ev("player.jump", PlayerJumpEvent.class, "[player] jump")
                .v("player", PaperTypes.PLAYER, PlayerEvent::getPlayer)
                .v("from", PaperTypes.LOCATION, PlayerJumpEvent::getFrom)
                .v("to", PaperTypes.LOCATION, PlayerJumpEvent::getTo);
    }
}
