// Stand-in for the Paper server API: services plug-ins offer each other.
package org.bukkit.plugin;

/** Services keyed by class; the provider with the highest priority is returned. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** Removes every provider this plug-in registered. */
    void unregisterAll(Plugin plugin);

    /** The preferred registration of the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** The preferred provider of the service, or null. */
    <T> T load(Class<T> service);
}
