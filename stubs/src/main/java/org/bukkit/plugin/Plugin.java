// Stand-in for the Paper server API: a loaded plug-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

/** A plug-in the server loaded. */
public interface Plugin {

    String getName();

    boolean isEnabled();

    /** {@code <server root>/plugins/<name>}. */
    File getDataFolder();

    Logger getLogger();

    PluginMeta getPluginMeta();
}
