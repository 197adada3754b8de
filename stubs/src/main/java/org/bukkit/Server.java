// Stand-in for the Paper server API: the running server that Bukkit's static methods forward to.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The server: its plug-ins, scheduler, commands, players and worlds. */
public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    CommandMap getCommandMap();

    ScoreboardManager getScoreboardManager();

    /** Whether the calling thread is the one that runs ticks. */
    boolean isPrimaryThread();

    /** Ticks run so far. */
    int getCurrentTick();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with exactly this name (case-insensitive), or null. */
    Player getPlayerExact(String name);

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    /** The player with this id, known or not. */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** A player with this name who has been seen (online or not), or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    /** The entity with this id in any world, or null. */
    Entity getEntity(UUID uuid);

    World getWorld(String name);

    World getWorld(UUID uid);

    List<World> getWorlds();

    /** Sends to every online player and the console; returns the number of recipients. */
    int broadcast(Component message);

    /** Sends to the online players and console that have the permission; returns their number. */
    int broadcast(Component message, String permission);

    /** Runs a command line (without the slash); false when no command has that label. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    Advancement getAdvancement(NamespacedKey key);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    /** Milliseconds the recent ticks took on average. */
    double getAverageTickTime();

    String getVersion();

    int getMaxPlayers();

    String getName();

    String getMinecraftVersion();
}
