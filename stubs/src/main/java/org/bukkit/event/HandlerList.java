// Stand-in for the Paper server API: the listeners registered for one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The registrations of one event class, kept ordered from LOWEST to MONITOR (registration order
 * within a priority). Every list made is also kept in a global list so a listener or a plug-in can
 * be removed from all of them at once.
 */
public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> entries = new ArrayList<>();
    /** Sorted copy read by callers; rebuilt on every change. */
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Adds one registration. */
    public synchronized void register(RegisteredListener listener) {
        entries.add(listener);
        bake();
    }

    /** Removes every registration of this listener object. */
    public synchronized void unregister(Listener listener) {
        if (entries.removeIf(r -> r.getListener() == listener)) bake();
    }

    /** Removes every registration owned by this plug-in. */
    public synchronized void unregister(Plugin plugin) {
        if (entries.removeIf(r -> r.getPlugin() == plugin)) bake();
    }

    /** The registrations, LOWEST first. */
    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    private void bake() {
        List<RegisteredListener> sorted = new ArrayList<>(entries);
        // A stable sort keeps registration order within one priority.
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = sorted.toArray(new RegisteredListener[0]);
    }

    private static List<HandlerList> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    /** Removes this listener object from every handler list. */
    public static void unregisterAll(Listener listener) {
        for (HandlerList h : all()) h.unregister(listener);
    }

    /** Removes every registration of this plug-in from every handler list. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : all()) h.unregister(plugin);
    }
}
