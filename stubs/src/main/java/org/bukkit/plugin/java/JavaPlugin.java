// Stand-in for the Paper server API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A plug-in's main class. The host creates it through {@link JavaPluginLoader}, which gives it
 * its name and version, logger, data folder and class loader before the constructor body runs.
 */
public abstract class JavaPlugin implements Plugin {

    /** What the loader hands to the next plug-in constructed on this thread. */
    record Init(PluginMeta meta, File dataFolder, ClassLoader classLoader, Logger logger) {
    }

    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        Init init = PENDING.get();
        if (init != null) {
            PENDING.remove();
            meta = init.meta();
            dataFolder = init.dataFolder();
            classLoader = init.classLoader();
            logger = init.logger();
        }
    }

    /** Called when the plug-in is enabled (after {@link #isEnabled()} turned true). */
    public void onEnable() {
    }

    /** Called when the plug-in is disabled (after {@link #isEnabled()} turned false). */
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Turns the plug-in on or off, calling onEnable or onDisable when the state changes. */
    final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable();
        else onDisable();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    /** The data folder's config.yml, with the bundled config.yml as defaults; read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml again. */
    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) c.addDefaults(YamlConfiguration.loadConfiguration(defaults));
        config = c;
    }

    /** Copies the bundled config.yml into the data folder unless it is there already. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a bundled resource into the data folder under the same path. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The resource '" + path + "' is not in the plugin " + getName());
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e.getMessage());
        }
    }

    /** A resource bundled with the plug-in, or null. */
    public InputStream getResource(String filename) {
        URL url = classLoader.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            // Without caches the jar file is not kept open after the stream is closed.
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** This plug-in's plugin.yml command with that name or alias, or null. */
    public PluginCommand getCommand(String name) {
        CommandMap map = Bukkit.getCommandMap();
        Command c = map.getCommand(getName().toLowerCase(Locale.ROOT) + ":" + name);
        if (c == null) c = map.getCommand(name);
        return c instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    @Override
    public String toString() {
        return getName() + " v" + meta.getVersion();
    }
}
