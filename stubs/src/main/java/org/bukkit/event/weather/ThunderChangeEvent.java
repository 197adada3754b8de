// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ThunderChangeEvent extends WeatherEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final boolean toThunderState;
    private boolean cancelled;

    public ThunderChangeEvent(World world, boolean toThunderState) {
        super(world);
        this.toThunderState = toThunderState;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public boolean toThunderState() {
        return toThunderState;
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
