package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.ext.ExtensionManager;
import dev.sytevel.vextent.core.ext.VextentExtension;

import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * The public surface of the Vextent engine for other plugins, obtained via:
 * {@code Bukkit.getServicesManager().load(VextentService.class)}.
 */
public interface VextentService {

    String apiVersion();

    ExtensionManager.Outcome registerExtension(Plugin owner, VextentExtension extension);

    boolean unregisterExtension(String id);

    /** Reads a variable by its dot-separated, case-insensitive path. */
    Object getVariable(String path);

    /**
     * The path is lowercased and split on dots, as in getVariable.
     */
    void setVariable(String path, Object value);

    /** Fires a custom event on the main thread. */
    void callCustomEvent(String name, Map<Object, Object> data);

    /**
     * Runs inline on the main thread. From other threads it is queued and returns before the
     * reload happens.
     */
    void reloadScripts();
}
