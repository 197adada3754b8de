/*
 * Registers block, entity, item, lightning and hanging events with a script Registry through one
 * EventKit helper. Each registration supplies an id, the Bukkit event class, one or more syntax
 * patterns, an optional filter and named values. Each value has a script type, a getter and, for
 * some, a setter that writes back into the event. Patterns with a %material% or %entitytype% slot
 * are paired with filters built on mat and ent. The attacker helper turns a projectile into its
 * shooting entity. The blocks helper copies Bukkit block lists into plain object lists. The class
 * is a static holder whose only entry point is register.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.weather.LightningStrikeEvent;

/**
 * Block and entity events: break/place/burn, damage/death/spawn, and the
 * projectile/combat surface.
 */
final class BlockEntityEvents {
    /**
     * Private so the class is used only through its static register method.
     */
    private BlockEntityEvents() {
    }

    /**
     * The filter passes when no argument was given or the first argument is null, so the bare
     * pattern matches every block; otherwise the argument must be a Material equal to the block's
     * type. With args {STONE} a stone block passes, while dirt fails.
     */
    private static boolean mat(Block b, Object[] args) {
        // A non-null first argument that is not a Material never matches, because the
        // pattern-matching instanceof fails before the type comparison.
        return args.length == 0 || args[0] == null || (args[0] instanceof Material m && b.getType() == m);
    }

    /**
     * Same rule as mat but for entity types: no argument or a null argument matches any entity,
     * otherwise the first argument must be the entity's EntityType.
     */
    private static boolean ent(Entity e, Object[] args) {
        // The identity comparison works because EntityType is an enum; an argument of any other
        // kind is never identical and so filters the event out.
        return args.length == 0 || args[0] == null || args[0] == e.getType();
    }

    /**
     * Copies the event's block list into a fresh list typed as objects. Scripts then get a
     * snapshot, so editing the returned list does not change which blocks the event affects.
     */
    private static List<Object> blocks(List<Block> list) {
        return new ArrayList<>(list);
    }

    /**
     * Resolves who is responsible for damage. An arrow shot by a skeleton yields the skeleton. An
     * arrow from a dispenser, or one with no shooter, fails the entity check and yields the arrow
     * itself. A non-projectile damager is returned unchanged.
     */
    private static Object attacker(Entity damager) {
        if (damager instanceof Projectile p && p.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    /**
     * Every registration goes through the one EventKit built here. The filter, v and a calls chain
     * onto the result of the ev or evAll call just before them.
     */
    static void register(Registry reg) {
        EventKit k = new EventKit(reg);

        // Only the second pattern carries a material slot, and its argument reaches mat through
        // the filter. The drop items setter stores true only for Boolean.TRUE, so null or
        // non-boolean input turns drops off. The int experience is widened to long for the INTEGER
        // type and converted back through EventKit.inum.
        k.ev("block.break", BlockBreakEvent.class, "[block] (break|mine)", "(break|mine) of %material%")
                .filter((e, a) -> mat(e.getBlock(), a))
                .v("player", PaperTypes.PLAYER, BlockBreakEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, BlockBreakEvent::getBlock)
                .v("drop items", Types.BOOLEAN, BlockBreakEvent::isDropItems, (e, v) -> e.setDropItems(Boolean.TRUE.equals(v)))
                .v("exp to drop", Types.INTEGER, e -> (long) e.getExpToDrop(), (e, v) -> e.setExpToDrop(EventKit.inum(v)));

        // Filters on the placed block's material. The placed against value is the existing block
        // the new block was set against, and item is the stack in the placing hand.
        k.ev("block.place", BlockPlaceEvent.class, "[block] place", "place of %material%")
                .filter((e, a) -> mat(e.getBlock(), a))
                .v("player", PaperTypes.PLAYER, BlockPlaceEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, BlockPlaceEvent::getBlock)
                .v("placed against", PaperTypes.BLOCK, BlockPlaceEvent::getBlockAgainst)
                .v("item", PaperTypes.ITEM, BlockPlaceEvent::getItemInHand);

        // BlockEvent::getBlock serves here and in later registrations because each of those event
        // classes extends BlockEvent.
        k.ev("block.burn", BlockBurnEvent.class, "block burn")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("igniting block", PaperTypes.BLOCK, BlockBurnEvent::getIgnitingBlock);

        // The player value is null when the ignition was not caused by a player. The cause enum is
        // passed through EventKit.nm to form the text value.
        k.ev("block.ignite", BlockIgniteEvent.class, "block ignite")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("player", PaperTypes.PLAYER, BlockIgniteEvent::getPlayer)
                .v("cause", Types.TEXT, e -> EventKit.nm(e.getCause()));

        // Yield is a float in Bukkit, so it is widened to double on read and narrowed with a float
        // cast on write; a script value of 0.5 becomes 0.5f. The exploded blocks value is a copy,
        // so editing it does not change what breaks.
        k.ev("block.explode", BlockExplodeEvent.class, "block explode")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("exploded blocks", Types.LIST, e -> blocks(e.blockList()))
                .v("yield", Types.NUMBER, e -> (double) e.getYield(), (e, v) -> e.setYield((float) EventKit.num(v)));

        // The new material comes from the block's pending new state, not from the block, which
        // still holds its old type while the event runs.
        k.ev("block.form", BlockFormEvent.class, "block form")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("new material", PaperTypes.MATERIAL, e -> e.getNewState().getType());

        // Source is the block the spread originates from, while block is the one being changed.
        k.ev("block.spread", BlockSpreadEvent.class, "block spread")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("source", PaperTypes.BLOCK, BlockSpreadEvent::getSource);

        // Block is the origin of the flow and to block is its destination.
        k.ev("block.flow", BlockFromToEvent.class, "block flow")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("to block", PaperTypes.BLOCK, BlockFromToEvent::getToBlock);

        // Moved blocks is a snapshot taken through blocks, so editing it does not change what the
        // piston pushes.
        k.ev("block.piston.extend", BlockPistonExtendEvent.class, "piston extend")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("moved blocks", Types.LIST, e -> blocks(e.getBlocks()));

        // Retraction uses the same value set as extension, again with a copied block list.
        k.ev("block.piston.retract", BlockPistonRetractEvent.class, "piston retract")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("moved blocks", Types.LIST, e -> blocks(e.getBlocks()));

        // Only the new current is writable; the setter converts the script number through
        // EventKit.inum before storing it as an int.
        k.ev("block.redstone", BlockRedstoneEvent.class, "redstone change")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("old current", Types.INTEGER, e -> (long) e.getOldCurrent())
                .v("new current", Types.INTEGER, e -> (long) e.getNewCurrent(), (e, v) -> e.setNewCurrent(EventKit.inum(v)));

        // Item is the stack the dispenser is about to eject.
        k.ev("block.dispense", BlockDispenseEvent.class, "block dispense")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("item", PaperTypes.ITEM, BlockDispenseEvent::getItem);

        // As with forming, the material is read from the state the block will grow into.
        k.ev("block.grow", BlockGrowEvent.class, "block grow")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("new material", PaperTypes.MATERIAL, e -> e.getNewState().getType());

        // The material is read from the state the block fades into.
        k.ev("block.fade", BlockFadeEvent.class, "block fade")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("new material", PaperTypes.MATERIAL, e -> e.getNewState().getType());

        // The lines value is rebuilt on every read from the event's components, so it is
        // read-only: changing the list leaves the sign text untouched.
        k.ev("block.sign", SignChangeEvent.class, "sign change")
                .v("player", PaperTypes.PLAYER, SignChangeEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("lines", Types.LIST, e -> {
                    // A fresh list per read, so one script's edits cannot leak into another read.
                    List<Object> lines = new ArrayList<>();
                    // Each Adventure component is flattened to a plain string, dropping styling,
                    // in sign line order.
                    for (Component c : e.lines()) lines.add(Text.plain(c));
                    // The list has one entry per line the event reports.
                    return lines;
                });

        // Leaf decay exposes only the block.
        k.ev("block.leaves", LeavesDecayEvent.class, "leaves decay")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock);

        // Instant break is writable, and like drop items it becomes true only for Boolean.TRUE.
        k.ev("block.damage", BlockDamageEvent.class, "block damage")
                .v("player", PaperTypes.PLAYER, BlockDamageEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, BlockDamageEvent::getBlock)
                .v("item", PaperTypes.ITEM, BlockDamageEvent::getItemInHand)
                .v("instant break", Types.BOOLEAN, BlockDamageEvent::getInstaBreak,
                        (e, v) -> e.setInstaBreak(Boolean.TRUE.equals(v)));

        // Registered on the base damage class, so attacker is non-null only when the runtime event
        // is the by-entity subclass. Damage is writable, while final damage is read-only and
        // reflects the damage after modifiers. The filter compares the victim's entity type.
        k.ev("entity.damage", EntityDamageEvent.class, "[entity] damage", "damage of %entitytype%")
                .filter((e, a) -> ent(e.getEntity(), a))
                .v("victim", PaperTypes.ENTITY, EntityEvent::getEntity).a("entity", "victim")
                .v("player", PaperTypes.PLAYER, e -> EventKit.pl(e.getEntity()))
                .v("damage", Types.NUMBER, EntityDamageEvent::getDamage, (e, v) -> e.setDamage(EventKit.num(v)))
                .v("final damage", Types.NUMBER, EntityDamageEvent::getFinalDamage)
                .v("cause", PaperTypes.DAMAGECAUSE, EntityDamageEvent::getCause)
                .v("attacker", PaperTypes.ENTITY, e ->
                        e instanceof EntityDamageByEntityEvent ee ? attacker(ee.getDamager()) : null);

        // For a player shooting an arrow, damager and projectile are the arrow, while attacker is
        // the player. The player value feeds that resolved attacker to EventKit.pl. Projectile is
        // null for melee hits.
        k.ev("entity.attack", EntityDamageByEntityEvent.class, "attack", "[entity] damage by entity")
                .v("victim", PaperTypes.ENTITY, EntityEvent::getEntity).a("entity", "victim")
                .v("attacker", PaperTypes.ENTITY, e -> attacker(e.getDamager()))
                .v("damager", PaperTypes.ENTITY, EntityDamageByEntityEvent::getDamager)
                .v("damage", Types.NUMBER, EntityDamageEvent::getDamage, (e, v) -> e.setDamage(EventKit.num(v)))
                .v("cause", PaperTypes.DAMAGECAUSE, EntityDamageEvent::getCause)
                .v("projectile", PaperTypes.ENTITY, e ->
                        e.getDamager() instanceof Projectile p ? p : null)
                .v("player", PaperTypes.PLAYER, e ->
                        EventKit.pl(attacker(e.getDamager()) instanceof Entity ent ? ent : null));

        // Listens to both classes. PlayerDeathEvent extends EntityDeathEvent, so every cast to
        // EntityDeathEvent holds. The getters receive the raw event, which is why each one casts.
        // Attacker is the victim's killer, which can be null. Drops is a copy, so editing it does
        // not change what falls.
        k.evAll("entity.death", new Class[]{EntityDeathEvent.class, PlayerDeathEvent.class},
                        "death", "death of %entitytype%")
                .filter((ev, a) -> ent(((EntityDeathEvent) ev).getEntity(), a))
                .v("victim", PaperTypes.ENTITY, e -> ((EntityDeathEvent) e).getEntity()).a("entity", "victim")
                .v("attacker", PaperTypes.ENTITY, e -> ((EntityDeathEvent) e).getEntity().getKiller())
                .v("dropped exp", Types.INTEGER, e -> (long) ((EntityDeathEvent) e).getDroppedExp(),
                        (e, v) -> ((EntityDeathEvent) e).setDroppedExp(EventKit.inum(v)))
                .v("drops", Types.LIST, e -> new ArrayList<>(((EntityDeathEvent) e).getDrops()));

        // Generic spawn, filtered by entity type through ent.
        k.ev("entity.spawn", EntitySpawnEvent.class, "[entity] spawn", "spawn of %entitytype%")
                .filter((e, a) -> ent(e.getEntity(), a))
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity);

        // No type filter here. The spawn reason enum is turned into text through EventKit.nm.
        k.ev("entity.creaturespawn", CreatureSpawnEvent.class, "creature spawn")
                .v("entity", PaperTypes.ENTITY, CreatureSpawnEvent::getEntity)
                .v("spawn reason", Types.TEXT, e -> EventKit.nm(e.getSpawnReason()));

        // Location is where the explosion happens. Yield follows the same float round trip as
        // block explosions.
        k.ev("entity.explode", EntityExplodeEvent.class, "entity explode")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("exploded blocks", Types.LIST, e -> blocks(e.blockList()))
                .v("yield", Types.NUMBER, e -> (double) e.getYield(), (e, v) -> e.setYield((float) EventKit.num(v)))
                .v("location", PaperTypes.LOCATION, EntityExplodeEvent::getLocation);

        // Radius is read as a widened float and written back with a float cast.
        k.ev("entity.prime", ExplosionPrimeEvent.class, "explosion prime")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("radius", Types.NUMBER, e -> (double) e.getRadius(), (e, v) -> e.setRadius((float) EventKit.num(v)));

        // Target can be null when the entity drops its target. Reason becomes text through
        // EventKit.nm.
        k.ev("entity.target", EntityTargetEvent.class, "entity target")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("target", PaperTypes.ENTITY, EntityTargetEvent::getTarget)
                .v("reason", Types.TEXT, e -> EventKit.nm(e.getReason()));

        // Force is widened to double and has no setter.
        k.ev("entity.shootbow", EntityShootBowEvent.class, "[entity] shoot bow")
                .v("entity", PaperTypes.ENTITY, EntityShootBowEvent::getEntity)
                .v("bow", PaperTypes.ITEM, EntityShootBowEvent::getBow)
                .v("projectile", PaperTypes.ENTITY, EntityShootBowEvent::getProjectile)
                .v("force", Types.NUMBER, e -> (double) e.getForce());

        // Shooter is derived from the projectile by EventKit.shooter.
        k.ev("projectile.launch", ProjectileLaunchEvent.class, "projectile launch")
                .v("projectile", PaperTypes.ENTITY, ProjectileLaunchEvent::getEntity)
                .v("shooter", PaperTypes.ENTITY, e -> EventKit.shooter(e.getEntity()));

        // A hit usually strikes either an entity or a block, so one of hit entity and hit block is
        // commonly null.
        k.ev("projectile.hit", ProjectileHitEvent.class, "projectile hit")
                .v("projectile", PaperTypes.ENTITY, ProjectileHitEvent::getEntity)
                .v("hit entity", PaperTypes.ENTITY, ProjectileHitEvent::getHitEntity)
                .v("hit block", PaperTypes.BLOCK, ProjectileHitEvent::getHitBlock)
                .v("shooter", PaperTypes.ENTITY, e -> EventKit.shooter(e.getEntity()));

        // The tamer can be any animal tamer; only a Player owner yields a player value, and any
        // other owner gives null.
        k.ev("entity.tame", EntityTameEvent.class, "entity tame")
                .v("entity", PaperTypes.ENTITY, EntityTameEvent::getEntity)
                .v("player", PaperTypes.PLAYER, e ->
                        e.getOwner() instanceof Player p ? p : null);

        // The healing amount is writable through EventKit.num.
        k.ev("entity.regain", EntityRegainHealthEvent.class, "[entity] (heal|regain health|health regain)")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("amount", Types.NUMBER, EntityRegainHealthEvent::getAmount,
                        (e, v) -> e.setAmount(EventKit.num(v)))
                .v("reason", Types.TEXT, e -> EventKit.nm(e.getRegainReason()))
                .v("player", PaperTypes.PLAYER, e -> EventKit.pl(e.getEntity()));

        // Item is the stack held by the picked-up item entity.
        k.ev("entity.pickup", EntityPickupItemEvent.class, "entity pickup item")
                .v("entity", PaperTypes.ENTITY, EntityPickupItemEvent::getEntity)
                .v("item", PaperTypes.ITEM, e -> e.getItem().getItemStack());

        // New material is the type the block will change to.
        k.ev("entity.changeblock", EntityChangeBlockEvent.class, "entity change block")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("block", PaperTypes.BLOCK, EntityChangeBlockEvent::getBlock)
                .v("new material", PaperTypes.MATERIAL, EntityChangeBlockEvent::getTo);

        // Duration is widened on read and cast back to float on write.
        k.ev("entity.combust", EntityCombustEvent.class, "entity (combust|ignite)")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("duration", Types.NUMBER, e -> (double) e.getDuration(),
                        (e, v) -> e.setDuration((float) EventKit.num(v)));

        // The breeder may be a non-player entity or absent, and both cases give a null player.
        k.ev("entity.breed", EntityBreedEvent.class, "[entity] breed")
                .v("entity", PaperTypes.ENTITY, EntityBreedEvent::getEntity)
                .v("mother", PaperTypes.ENTITY, EntityBreedEvent::getMother)
                .v("father", PaperTypes.ENTITY, EntityBreedEvent::getFather)
                .v("player", PaperTypes.PLAYER, e ->
                        e.getBreeder() instanceof Player p ? p : null);

        // From and to are the locations before and after teleporting.
        k.ev("entity.teleport", EntityTeleportEvent.class, "entity teleport")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("from", PaperTypes.LOCATION, EntityTeleportEvent::getFrom)
                .v("to", PaperTypes.LOCATION, EntityTeleportEvent::getTo);

        // Item is read from the dropped item entity's stack.
        k.ev("entity.dropitem", EntityDropItemEvent.class, "entity drop item")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("item", PaperTypes.ITEM, e -> e.getItemDrop().getItemStack());

        // Entity is the spawned item entity, and item is the stack it carries.
        k.ev("item.spawn", ItemSpawnEvent.class, "item spawn")
                .v("entity", PaperTypes.ENTITY, ItemSpawnEvent::getEntity)
                .v("item", PaperTypes.ITEM, e -> e.getEntity().getItemStack());

        // Same shape as item spawn, for the item entity that is despawning.
        k.ev("item.despawn", ItemDespawnEvent.class, "item despawn")
                .v("entity", PaperTypes.ENTITY, ItemDespawnEvent::getEntity)
                .v("item", PaperTypes.ITEM, e -> e.getEntity().getItemStack());

        // Mount is the entity being ridden.
        k.ev("entity.mount", EntityMountEvent.class, "[entity] mount")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("mount", PaperTypes.ENTITY, EntityMountEvent::getMount);

        // Mount holds the entity being left, to match the mount event's naming.
        k.ev("entity.dismount", EntityDismountEvent.class, "[entity] dismount")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("mount", PaperTypes.ENTITY, EntityDismountEvent::getDismounted);

        // Affected entities is copied into a new list each read.
        k.ev("entity.potionsplash", PotionSplashEvent.class, "potion splash")
                .v("entity", PaperTypes.ENTITY, PotionSplashEvent::getEntity)
                .v("affected entities", Types.LIST, e -> new ArrayList<>(e.getAffectedEntities()));

        // Food level is writable as an integer via EventKit.inum; player comes from EventKit.pl.
        k.ev("entity.food", FoodLevelChangeEvent.class, "(food level change|hunger)")
                .v("entity", PaperTypes.ENTITY, FoodLevelChangeEvent::getEntity)
                .v("player", PaperTypes.PLAYER, e -> EventKit.pl(e.getEntity()))
                .v("food level", Types.INTEGER, e -> (long) e.getFoodLevel(),
                        (e, v) -> e.setFoodLevel(EventKit.inum(v)));

        // Action and cause are both enums turned into text through EventKit.nm.
        k.ev("entity.potioneffect", EntityPotionEffectEvent.class, "potion effect change")
                .v("entity", PaperTypes.ENTITY, EntityEvent::getEntity)
                .v("action", Types.TEXT, e -> EventKit.nm(e.getAction()))
                .v("cause", Types.TEXT, e -> EventKit.nm(e.getCause()));

        // Resurrection exposes only the entity.
        k.ev("entity.resurrect", EntityResurrectEvent.class, "entity resurrect")
                .v("entity", PaperTypes.ENTITY, EntityResurrectEvent::getEntity);

        // World is the one the bolt struck in. Cause is turned into text through EventKit.nm.
        k.ev("weather.lightning", LightningStrikeEvent.class, "lightning strike")
                .v("lightning", PaperTypes.ENTITY, LightningStrikeEvent::getLightning)
                .v("world", PaperTypes.WORLD, LightningStrikeEvent::getWorld)
                .v("cause", Types.TEXT, e -> EventKit.nm(e.getCause()));

        // Cause is the break reason as text.
        k.ev("hanging.break", HangingBreakEvent.class, "hanging break")
                .v("entity", PaperTypes.ENTITY, HangingEvent::getEntity)
                .v("cause", Types.TEXT, e -> EventKit.nm(e.getCause()));

        // Block is the one the hanging entity is attached to; player is the placer.
        k.ev("hanging.place", HangingPlaceEvent.class, "hanging place")
                .v("entity", PaperTypes.ENTITY, HangingEvent::getEntity)
                .v("player", PaperTypes.PLAYER, HangingPlaceEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, HangingPlaceEvent::getBlock);
    }
}
