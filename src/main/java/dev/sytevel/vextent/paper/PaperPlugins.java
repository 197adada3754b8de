/*
 * Registers syntax about other plugins: conditions on whether a plugin is enabled, its version,
 * the names of all loaded plugins, service lookup by class name, and a generic event for any
 * Bukkit event class. Plugins are looked up by name through the plugin manager. Services are
 * resolved by loading the named class through this plugin's class loader after
 * JavaBridge.requireClass has checked it against the engine.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.ext.JavaBridge;
import dev.sytevel.vextent.core.syntax.EventDef;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

final class PaperPlugins {

    private PaperPlugins() {}

    static void register(Registry r, Plugin self) {
        // another plugin's loaded state: conditions and checks
        r.condition("plugin %text% is (enabled|loaded|installed)", (f, a) -> {
            Plugin p = Bukkit.getPluginManager().getPlugin(Values.toText(a[0].eval(f)));
            return p != null && p.isEnabled();
        });
        r.condition("plugin %text% is (not enabled|not loaded|not installed|missing)", (f, a) -> {
            Plugin p = Bukkit.getPluginManager().getPlugin(Values.toText(a[0].eval(f)));
            // Exactly the negation of the condition above, so a disabled plugin counts as missing.
            return p == null || !p.isEnabled();
        });
        r.expr("version of plugin %text%", Types.TEXT, (f, a) -> {
            Plugin p = Bukkit.getPluginManager().getPlugin(Values.toText(a[0].eval(f)));
            // An unknown plugin yields null rather than an error.
            return p == null ? null : p.getPluginMeta().getVersion();
        });
        r.expr("(loaded|installed) plugins", Types.LIST, (f, a) -> {
            List<Object> names = new ArrayList<>();
            for (Plugin p : Bukkit.getPluginManager().getPlugins()) names.add(p.getName());
            return names;
        });

        // services registered by other plugins, looked up by class name
        r.expr("service %text%", Types.ANY, (f, a) -> {
            String className = Values.toText(a[0].eval(f));
            // The class name must pass the engine's bridge check before any class is loaded.
            JavaBridge.requireClass(f.engine, className);
            Class<?> c;
            try {
                // initialize is false, so the class's static initializers are not run by this
                // lookup.
                c = Class.forName(className, false, self.getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                throw VextentException.runtime("Service class '" + className + "' was not found.",
                        "Is the plugin that provides it installed?");
            }
            // With no registration for the class, the expression yields null.
            RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(c);
            return provider == null ? null : provider.getProvider();
        }).main();

        // any Bukkit event from another plugin
        EventDef d = new EventDef("bukkit.event", null, "event %text%");
        // Events that are not Cancellable always read as not cancelled, and setting their
        // cancelled state is ignored.
        d.cancel(e -> e instanceof Cancellable c && c.isCancelled(), (e, b) -> {
            if (e instanceof Cancellable c) c.setCancelled(b);
        });
        d.value("event", Types.ANY, ev -> ev); // the event itself
        d.doc = "Listens to any Bukkit event class from another plugin. The class " +
                "must be on security.java-bridge.allow. Example: on event \"com.example.FooEvent\":";
        r.event(d);
    }
}
