// Stand-in for the Paper server API: what a plug-in's plugin.yml declares.
package io.papermc.paper.plugin.configuration;

import java.util.List;

/** The name, main class, version and dependencies from plugin.yml. */
public interface PluginMeta {

    String getName();

    String getMainClass();

    String getVersion();

    /** Plug-ins that must be enabled before this one ({@code depend}). */
    List<String> getPluginDependencies();
}
