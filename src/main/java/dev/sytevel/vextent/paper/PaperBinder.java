/*
 * Binds script event triggers and commands to Paper. `bindEvent` resolves the Bukkit classes for a
 * trigger: a class named in text for "bukkit.event", otherwise the def key as one class or as an
 * array. `bindOne` then adds the trigger to a Group keyed by class, priority and ignore-cancelled,
 * and registers a Bukkit listener only the first time that key appears. Every bind returns an undo
 * Runnable that removes the trigger and unregisters the group's listener once its list is empty.
 * Changes to `groups` happen inside `synchronized (groups)`, while dispatch walks the
 * copy-on-write trigger list without locking.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.ext.JavaBridge;
import dev.sytevel.vextent.core.script.Binder;
import dev.sytevel.vextent.core.script.CommandSpec;
import dev.sytevel.vextent.core.script.EventTrigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Paper adapter of {@link Binder}. Bukkit listeners are grouped by
 * (event class, priority, ignore-cancelled): scripts listening to the same
 * event share one registered listener and dispatch from in-memory trigger
 * lists; a group's listener is unregistered once its last trigger is removed.
 */
final class PaperBinder implements Binder {

    private final Plugin plugin;
    private final ScriptCommandRegistry commands;

    /**
     * Record equality uses all three components, so triggers differing in any one get separate
     * Bukkit listeners.
     */
    private record GroupKey(Class<?> cls, EventPriority priority, boolean ignoreCancelled) {
    }

    private static final class Group implements Listener {
        /**
         * The dispatcher iterates a snapshot, so undo runnables can add or remove triggers during
         * dispatch without ConcurrentModificationException.
         */
        final List<EventTrigger> triggers = new CopyOnWriteArrayList<>();
    }

    /**
     * Every get-then-put and remove also runs inside `synchronized (groups)`, which keeps the
     * create-or-reuse step atomic.
     */
    private final Map<GroupKey, Group> groups = new ConcurrentHashMap<>();

    PaperBinder(Plugin p) {
        this.plugin = p;
        this.commands = new ScriptCommandRegistry(p);
    }

    @Override
    public Runnable bindEvent(EventTrigger t) {
        List<Class<?>> classes = new ArrayList<>();
        // For this id the class comes from the trigger's first filter argument, not from the def
        // key.
        if (t.def.id.equals("bukkit.event")) {
            classes.add(external(t));
        } else if (t.def.key instanceof Class<?> c) {
            classes.add(c);
        } else if (t.def.key instanceof Class<?>[] arr) {
            classes.addAll(Arrays.asList(arr));
        }
        // A key that is neither a Class nor a Class array leaves the list empty and fails here at
        // bind time.
        if (classes.isEmpty()) {
            throw new IllegalStateException("Event '" + t.def.id + "' has no Bukkit event class");
        }
        List<Runnable> undo = new ArrayList<>();
        for (Class<?> c : classes) {
            undo.add(bindOne(t, c));
        }
        // The undo runs every per-class undo, so an `evAll` trigger is detached from each of its
        // classes.
        return () -> {
            for (Runnable r : undo) {
                r.run();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private Runnable bindOne(EventTrigger t, Class<?> raw) {
        // Classes named by scripts may not be events at all, so this check runs before the
        // unchecked cast.
        if (!Event.class.isAssignableFrom(raw)) {
            throw new IllegalStateException("'" + raw.getName() + "' is not a Bukkit event");
        }
        Class<? extends Event> cls = (Class<? extends Event>) raw;
        EventPriority pr;
        // Priority text is case-insensitive: "high" maps to HIGH. Null and unknown names such as
        // "urgent" fall back to NORMAL instead of failing.
        try {
            pr = EventPriority.valueOf(t.priority == null ? "NORMAL"
                    : t.priority.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            pr = EventPriority.NORMAL;
        }
        // ignoreCancelled is fixed when the listener is registered, so it has to be part of the
        // key.
        GroupKey key = new GroupKey(cls, pr, t.ignoreCancelled);

        synchronized (groups) {
            Group g = groups.get(key);
            if (g == null) {
                g = new Group();
                // `g` is reassigned, so the lambda captures this separate variable instead.
                Group grp = g;
                Bukkit.getPluginManager().registerEvent(cls, g, pr,
                        (l, e) -> {
                            // Events that are not instances of `cls` are dropped before any
                            // trigger sees them.
                            if (!cls.isInstance(e)) {
                                return;
                            }
                            for (EventTrigger tr : grp.triggers) {
                                // Triggers of inactive scripts stay in the list but are skipped
                                // until the script is active again.
                                if (tr.script.active) {
                                    tr.dispatch(e);
                                }
                            }
                        }, plugin, t.ignoreCancelled);
                groups.put(key, g);
            }
            g.triggers.add(t);
        }
        // The undo looks the key up again rather than holding `g`, and returns quietly if the
        // group is already gone, for example after `shutdown`. A second call removes nothing.
        return () -> {
            synchronized (groups) {
                Group g2 = groups.get(key);
                if (g2 == null) {
                    return;
                }
                g2.triggers.remove(t);
                // When the last trigger leaves, the listener is unregistered and the key dropped,
                // so the next bind registers a fresh one.
                if (g2.triggers.isEmpty()) {
                    HandlerList.unregisterAll(g2);
                    groups.remove(key);
                }
            }
        };
    }

    /** Resolves the event class named as text in {@code on event "..."}. */
    private Class<?> external(EventTrigger t) {
        // The first filter argument is evaluated with a null context and must yield the class
        // name.
        Object n = t.filterArgs.length > 0 && t.filterArgs[0] != null
                ? t.filterArgs[0].eval(null) : null;
        if (n == null) {
            throw new IllegalStateException("'on event' needs a class name written as a text");
        }
        String name = String.valueOf(n);
        JavaBridge.requireClass(t.script.engine, name);
        try {
            // Loads through the plugin's class loader with initialization off, so the class's
            // static initializer is not run here.
            return Class.forName(name, false, plugin.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Event class '" + name
                    + "' was not found. Is the plugin that provides it installed?");
        }
    }

    @Override
    public Runnable bindCommand(CommandSpec c) {
        return commands.bind(c);
    }

    /**
     * Unregisters every group listener and clears the map under the lock, so any undo run
     * afterwards finds no group; commands are shut down last.
     */
    void shutdown() {
        synchronized (groups) {
            for (Group g : groups.values()) {
                HandlerList.unregisterAll(g);
            }
            groups.clear();
        }
        commands.shutdown();
    }
}
