// Stand-in for the Paper server API: plug-ins and event delivery.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Knows the loaded plug-ins and delivers events to their listeners. */
public interface PluginManager {

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one executor for one event class (found through its static getHandlerList()). */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Calls the event's listeners from LOWEST to MONITOR; listener errors are logged. */
    void callEvent(Event event);

    /** The plug-in with this name (case-insensitive), or null. */
    Plugin getPlugin(String name);

    /** Every loaded plug-in, in load order. */
    Plugin[] getPlugins();

    /** Whether a plug-in with this name is loaded and enabled. */
    boolean isPluginEnabled(String name);

    /** Enables a loaded plug-in. */
    void enablePlugin(Plugin plugin);

    /** Disables a plug-in: its listeners, tasks and services go away. */
    void disablePlugin(Plugin plugin);
}
