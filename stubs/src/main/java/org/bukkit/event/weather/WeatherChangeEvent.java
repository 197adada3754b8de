// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class WeatherChangeEvent extends WeatherEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final boolean toWeatherState;
    private boolean cancelled;

    public WeatherChangeEvent(World world, boolean toWeatherState) {
        super(world);
        this.toWeatherState = toWeatherState;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public boolean toWeatherState() {
        return toWeatherState;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
