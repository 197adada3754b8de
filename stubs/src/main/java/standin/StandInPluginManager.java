// Stand-in for the Paper server API: the loaded plug-ins and event delivery to their listeners.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Keeps the plug-ins in load order, enables and disables them, and calls event listeners.
 * Events marked async must be fired off the primary thread, all others on it.
 */
public final class StandInPluginManager implements PluginManager {

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /** Plug-ins whose plugin.yml commands are already in the command map. */
    private final Set<Plugin> commandsRegistered = new LinkedHashSet<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    synchronized void add(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) throw new IllegalArgumentException("A plugin named " + plugin.getName() + " is already loaded");
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            EventExecutor executor = (l, e) -> {
                // A handler list can be shared by subclasses; only matching events reach the method.
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            };
            registerEvent(type, listener, eh.priority(), executor, plugin, eh.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // A plug-in that is not enabled gets IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register " + event.getName() + " while not enabled");
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The list returned by the static getHandlerList() of the class or its nearest superclass that has one. */
    private static HandlerList handlerList(Class<? extends Event> event) {
        for (Class<?> c = event; c != null && Event.class.isAssignableFrom(c) && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(m.getModifiers())) continue;
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the handler list of " + c.getName(), e);
            }
        }
        // An event class with no static getHandlerList gets IllegalArgumentException here; Bukkit
        // throws IllegalPluginAccessException with this message.
        throw new IllegalArgumentException("Unable to find handler list for event " + event.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof RuntimeException && t.getCause() != null && t.getClass() == RuntimeException.class ? t.getCause() : t;
                r.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.getPlugin().getName(), cause);
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        if (!(plugin instanceof JavaPlugin jp)) throw new IllegalArgumentException(plugin.getName() + " is not a JavaPlugin");
        registerCommands(plugin);
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            JavaPluginLoader.setEnabled(jp, true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /** Puts the plugin.yml commands into the command map under the plug-in's lower-case name as prefix. */
    private void registerCommands(Plugin plugin) {
        synchronized (commandsRegistered) {
            if (!commandsRegistered.add(plugin)) return;
        }
        if (!(plugin.getPluginMeta() instanceof PluginDescription d)) return;
        for (PluginDescription.CommandInfo c : d.getCommands()) {
            PluginCommand pc = new PluginCommand(c.name(), c.description(), c.usage(), c.aliases(), plugin);
            if (c.permission() != null) pc.setPermission(c.permission());
            server.getCommandMap().register(plugin.getName().toLowerCase(Locale.ROOT), pc);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        callEvent(new PluginDisableEvent(plugin));
        try {
            JavaPluginLoader.setEnabled(jp, false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** The plug-ins in load order. */
    synchronized List<Plugin> inOrder() {
        return new ArrayList<>(plugins.values());
    }
}
