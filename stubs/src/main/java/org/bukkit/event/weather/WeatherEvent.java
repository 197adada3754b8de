// Stand-in for the Paper server API: base event that keeps the shared state in fields.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WeatherEvent extends Event {
    private final World world;

    public WeatherEvent(World world) {
        this.world = world;
    }

    public final World getWorld() {
        return world;
    }
}
