// Stand-in for the Paper server API: creates plug-in main classes and switches them on and off.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

/** The host's way into {@link JavaPlugin}: construction with injected state, and enable/disable. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /**
     * Loads {@code meta.getMainClass()} from the loader and calls its public no-arg constructor,
     * with the name, version, data folder, class loader and logger already in place.
     */
    public static JavaPlugin create(ClassLoader loader, PluginMeta meta, File dataFolder, Logger logger)
            throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(meta.getMainClass(), true, loader).asSubclass(JavaPlugin.class);
        JavaPlugin.PENDING.set(new JavaPlugin.Init(meta, dataFolder, loader, logger));
        try {
            return main.getConstructor().newInstance();
        } finally {
            JavaPlugin.PENDING.remove();
        }
    }

    /** Sets isEnabled() first, then calls onEnable() or onDisable() if the state changed. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
