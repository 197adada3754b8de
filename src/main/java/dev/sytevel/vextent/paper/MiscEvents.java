/*
 * Declares the inventory, furnace, world, chunk, weather, server, plugin, vehicle and custom
 * events on a Registry through one EventKit in a single `register` call. Each `ev` call registers
 * its def at once, and the chained `v` calls attach named values. Entries given a fourth argument
 * also let scripts write that value back into the event. Integer getters widen to long, enums
 * become lowercase text through `EventKit.nm`, and Adventure components become plain text through
 * `Text.plain`. The custom event keeps only triggers whose first argument is non-null and equals
 * the event's name, ignoring case, so `custom event "Boss"` matches a name of "boss".
 */
package dev.sytevel.vextent.paper;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.weather.WeatherEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.event.world.WorldEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;

/** Inventory, world, chunk, weather, server, vehicle and custom events. */
final class MiscEvents {

    /**
     * No instances; only the static `register` is used.
     */
    private MiscEvents() {
    }

    /**
     * Returns null for a HumanEntity that is not a Player, so every "player" value built with it
     * can be null.
     */
    private static Player who(HumanEntity h) {
        return h instanceof Player p ? p : null;
    }

    static void register(Registry r) {
        // Each `ev` below registers with `r` immediately. The first entry, inventory click,
        // exposes both the clicked inventory and the view's top inventory, which can differ when
        // the player clicks their own inventory. "clicked item" is an alias of "item".
        EventKit k = new EventKit(r);

        // ---- inventory ------------------------------------------------
        k.ev("inventory.click", InventoryClickEvent.class,
                        "inventory click", "click in inventory")
                .v("player", PaperTypes.PLAYER, e -> who(e.getWhoClicked()))
                .v("item", PaperTypes.ITEM, InventoryClickEvent::getCurrentItem).a("clicked item", "item")
                .v("cursor item", PaperTypes.ITEM, InventoryClickEvent::getCursor)
                .v("slot", Types.INTEGER, e -> (long) e.getSlot())
                .v("raw slot", Types.INTEGER, e -> (long) e.getRawSlot())
                .v("clicked inventory", PaperTypes.INVENTORY, InventoryClickEvent::getClickedInventory)
                .v("inventory", PaperTypes.INVENTORY, e -> e.getView().getTopInventory())
                .v("inventory title", Types.TEXT, e -> Text.plain(e.getView().title()))
                .v("click type", Types.TEXT, e -> EventKit.nm(e.getClick()));
        // Close and open read their inventory from the event itself, while click and drag read the
        // top inventory of the view.
        k.ev("inventory.close", InventoryCloseEvent.class, "inventory close")
                .v("player", PaperTypes.PLAYER, e -> who(e.getPlayer()))
                .v("inventory", PaperTypes.INVENTORY, InventoryEvent::getInventory)
                .v("inventory title", Types.TEXT, e -> Text.plain(e.getView().title()));
        // The title comes from the view's title component, flattened to plain text, so colours are
        // dropped.
        k.ev("inventory.open", InventoryOpenEvent.class, "inventory open")
                .v("player", PaperTypes.PLAYER, e -> who(e.getPlayer()))
                .v("inventory", PaperTypes.INVENTORY, InventoryEvent::getInventory)
                .v("inventory title", Types.TEXT, e -> Text.plain(e.getView().title()));
        // The item is the old cursor, meaning the stack held before the drag spread it over slots.
        k.ev("inventory.drag", InventoryDragEvent.class, "inventory drag")
                .v("player", PaperTypes.PLAYER, e -> who(e.getWhoClicked()))
                .v("item", PaperTypes.ITEM, InventoryDragEvent::getOldCursor)
                .v("inventory", PaperTypes.INVENTORY, e -> e.getView().getTopInventory());
        // The item is the recipe's result, read without a null check, unlike the prepare-craft
        // entry below.
        k.ev("inventory.craft", CraftItemEvent.class, "craft")
                .v("player", PaperTypes.PLAYER, e -> who(e.getWhoClicked()))
                .v("item", PaperTypes.ITEM, e -> e.getRecipe().getResult());
        // `getRecipe` can be null when the grid matches no recipe, so "item" becomes null instead
        // of throwing.
        k.ev("inventory.preparecraft", PrepareItemCraftEvent.class, "prepare craft")
                .v("player", PaperTypes.PLAYER, e -> who(e.getView().getPlayer()))
                .v("item", PaperTypes.ITEM, e -> e.getRecipe() == null ? null : e.getRecipe().getResult());
        // The smelt result is writable, and `source` stays read-only.
        k.ev("inventory.smelt", FurnaceSmeltEvent.class, "furnace smelt")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("source", PaperTypes.ITEM, BlockCookEvent::getSource)
                .v("item", PaperTypes.ITEM, BlockCookEvent::getResult,
                        (e, v) -> {
                            // A non-ItemStack value, text or null for example, is ignored, so the
                            // smelt result stays as it was.
                            if (v instanceof ItemStack i) {
                                e.setResult(i);
                            }
                        });
        // Only the block and fuel item are exposed, both read-only.
        k.ev("inventory.burn", FurnaceBurnEvent.class, "furnace burn")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("fuel", PaperTypes.ITEM, FurnaceBurnEvent::getFuel);
        // The experience to drop is widened to long. The player comes straight from the event, not
        // through `who`.
        k.ev("inventory.extract", FurnaceExtractEvent.class, "furnace extract")
                .v("player", PaperTypes.PLAYER, FurnaceExtractEvent::getPlayer)
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock)
                .v("exp", Types.INTEGER, e -> (long) e.getExpToDrop());
        // The parenthesised alternatives give two phrasings for the same event. It carries no
        // player value, since the move is between two inventories.
        k.ev("inventory.move", InventoryMoveItemEvent.class,
                        "(inventory move item|hopper move)")
                .v("item", PaperTypes.ITEM, InventoryMoveItemEvent::getItem)
                .v("source", PaperTypes.INVENTORY, InventoryMoveItemEvent::getSource)
                .v("destination", PaperTypes.INVENTORY, InventoryMoveItemEvent::getDestination)
                .doc("Fires for every hopper transfer. Keep handlers extremely small.");
        // "cost" is the level cost of the enchantment, widened to long.
        k.ev("inventory.enchant", EnchantItemEvent.class, "enchant")
                .v("player", PaperTypes.PLAYER, EnchantItemEvent::getEnchanter)
                .v("item", PaperTypes.ITEM, EnchantItemEvent::getItem)
                .v("cost", Types.INTEGER, e -> (long) e.getExpLevelCost());
        // Brewing exposes only the brewing stand block.
        k.ev("inventory.brew", BrewEvent.class, "brew")
                .v("block", PaperTypes.BLOCK, BlockEvent::getBlock);

        // ---- world and chunks ------------------------------------------
        k.ev("world.load", WorldLoadEvent.class, "world load")
                .v("world", PaperTypes.WORLD, WorldEvent::getWorld);
        // Unload and save have the same single world value as load.
        k.ev("world.unload", WorldUnloadEvent.class, "world unload")
                .v("world", PaperTypes.WORLD, WorldEvent::getWorld);
        // The world is taken from the WorldEvent base class, like load and unload.
        k.ev("world.save", WorldSaveEvent.class, "world save")
                .v("world", PaperTypes.WORLD, WorldEvent::getWorld);
        // Chunk x and z are chunk indices, not block coordinates; a block at x 100 lies in chunk x
        // 6 (100 / 16 rounded down).
        k.ev("chunk.load", ChunkLoadEvent.class, "chunk load")
                .v("world", PaperTypes.WORLD, WorldEvent::getWorld)
                .v("chunk x", Types.INTEGER, e -> (long) e.getChunk().getX())
                .v("chunk z", Types.INTEGER, e -> (long) e.getChunk().getZ())
                .v("new chunk", Types.BOOLEAN, ChunkLoadEvent::isNewChunk)
                .doc("Fires very often during exploration. Keep handlers small.");
        // It has the same coordinates as chunk load, but no "new chunk" flag.
        k.ev("chunk.unload", ChunkUnloadEvent.class, "chunk unload")
                .v("world", PaperTypes.WORLD, e -> e.getWorld())
                .v("chunk x", Types.INTEGER, e -> (long) e.getChunk().getX())
                .v("chunk z", Types.INTEGER, e -> (long) e.getChunk().getZ());
        // `getPlayer` is null when the structure grows without a player, as with natural tree
        // growth.
        k.ev("world.structuregrow", StructureGrowEvent.class, "(structure|tree) grow")
                .v("player", PaperTypes.PLAYER, StructureGrowEvent::getPlayer)
                .v("location", PaperTypes.LOCATION, StructureGrowEvent::getLocation);

        // ---- weather ---------------------------------------------------
        k.ev("weather.change", WeatherChangeEvent.class, "weather change")
                .v("world", PaperTypes.WORLD, WeatherEvent::getWorld)
                .v("raining", Types.BOOLEAN, WeatherChangeEvent::toWeatherState);
        // "thundering" is the state the world is changing to, as "raining" is for weather change.
        k.ev("weather.thunder", ThunderChangeEvent.class, "thunder change")
                .v("world", PaperTypes.WORLD, WeatherEvent::getWorld)
                .v("thundering", Types.BOOLEAN, ThunderChangeEvent::toThunderState);
        // `getSkipAmount` already returns a long, so no cast is needed. The reason goes through
        // `nm`.
        k.ev("world.timeskip", TimeSkipEvent.class, "time skip")
                .v("world", PaperTypes.WORLD, WorldEvent::getWorld)
                .v("amount", Types.INTEGER, e -> e.getSkipAmount())
                .v("reason", Types.TEXT, e -> EventKit.nm(e.getSkipReason()));
        // The reason enum becomes text through `nm`, so FIRE is exposed as "fire".
        k.ev("world.portalcreate", PortalCreateEvent.class, "portal create")
                .v("world", PaperTypes.WORLD, WorldEvent::getWorld)
                .v("reason", Types.TEXT, e -> EventKit.nm(e.getReason()));

        // ---- server ----------------------------------------------------
        k.ev("server.load", ServerLoadEvent.class, "server (load|start)")
                .v("type", Types.TEXT, e -> EventKit.nm(e.getType()));
        // The plugin is exposed only by its name as text, for both enable and disable.
        k.ev("plugin.enable", PluginEnableEvent.class, "plugin enable")
                .v("plugin", Types.TEXT, e -> e.getPlugin().getName());
        // Matches plugin enable, with the plugin given as its name.
        k.ev("plugin.disable", PluginDisableEvent.class, "plugin disable")
                .v("plugin", Types.TEXT, e -> e.getPlugin().getName());
        // `async()` sits first in the chain, but the order does not matter because every call
        // edits the same def. A written MOTD is colour-parsed from text. Max players is set
        // through `inum`, so 10.7 gives 10 and a non-number gives 0. Online count and ip address
        // are read-only.
        k.ev("server.ping", PaperServerListPingEvent.class, "server list ping").async()
                .v("motd", Types.TEXT, e -> Text.plain(e.motd()),
                        (e, v) -> e.motd(Text.color(EventKit.str(v))))
                .v("max players", Types.INTEGER, e -> (long) e.getMaxPlayers(),
                        (e, v) -> e.setMaxPlayers(EventKit.inum(v)))
                .v("online count", Types.INTEGER, e -> (long) e.getNumPlayers())
                .v("ip address", Types.TEXT, e -> e.getAddress().getHostAddress());

        // ---- vehicles --------------------------------------------------
        k.ev("vehicle.enter", VehicleEnterEvent.class, "vehicle enter")
                .v("vehicle", PaperTypes.ENTITY, VehicleEvent::getVehicle)
                .v("entity", PaperTypes.ENTITY, VehicleEnterEvent::getEntered);
        // The exited entity and the vehicle are both exposed as generic entities.
        k.ev("vehicle.exit", VehicleExitEvent.class, "vehicle exit")
                .v("vehicle", PaperTypes.ENTITY, VehicleEvent::getVehicle)
                .v("entity", PaperTypes.ENTITY, VehicleExitEvent::getExited);
        // `getAttacker` is null when the vehicle is destroyed by no entity.
        k.ev("vehicle.destroy", VehicleDestroyEvent.class, "vehicle destroy")
                .v("vehicle", PaperTypes.ENTITY, VehicleEvent::getVehicle)
                .v("attacker", PaperTypes.ENTITY, VehicleDestroyEvent::getAttacker);
        // Damage is writable through `EventKit.num`, so setting it to text or null makes the
        // damage 0.
        k.ev("vehicle.damage", VehicleDamageEvent.class, "vehicle damage")
                .v("vehicle", PaperTypes.ENTITY, VehicleEvent::getVehicle)
                .v("attacker", PaperTypes.ENTITY, VehicleDamageEvent::getAttacker)
                .v("damage", Types.NUMBER, VehicleDamageEvent::getDamage,
                        (e, v) -> e.setDamage(EventKit.num(v)));
        // Creation exposes only the new vehicle.
        k.ev("vehicle.create", VehicleCreateEvent.class, "vehicle create")
                .v("vehicle", PaperTypes.ENTITY, VehicleEvent::getVehicle);

        // ---- custom channel (scripts + API) ---------------------------
        k.ev("custom", CustomEvent.class, "custom event %text%")
                .filter((e, a) -> a.length > 0 && a[0] != null
                        && e.name().equalsIgnoreCase(EventKit.str(a[0])))
                .v("name", Types.TEXT, CustomEvent::name)
                .v("data", Types.MAP, CustomEvent::data)
                .doc("Fired from scripts with 'trigger event \"name\" [with data %map%]' or " +
                        "by other plugins through the Vextent API.");
    }
}
