// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class LightningStrikeEvent extends WeatherEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final LightningStrike lightning;
    private final Cause cause;
    private boolean cancelled;

    public LightningStrikeEvent(World world, LightningStrike lightning, Cause cause) {
        super(world);
        this.lightning = lightning;
        this.cause = cause;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public LightningStrike getLightning() {
        return lightning;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum Cause { COMMAND, CUSTOM, SPAWNER, TRIDENT, TRAP, WEATHER, ENCHANTMENT, UNKNOWN }
}
