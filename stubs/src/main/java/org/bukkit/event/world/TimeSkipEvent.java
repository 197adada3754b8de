// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class TimeSkipEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * This is final with no setter, so listeners cannot change the skip; Bukkit's event offers
     * setSkipAmount.
     */
    private final long skipAmount;
    private final SkipReason skipReason;
    private boolean cancelled;

    public TimeSkipEvent(World world, long skipAmount, SkipReason skipReason) {
        super(world);
        this.skipAmount = skipAmount;
        this.skipReason = skipReason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public long getSkipAmount() {
        return skipAmount;
    }

    public SkipReason getSkipReason() {
        return skipReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum SkipReason { COMMAND, CUSTOM, NIGHT_SKIP }
}
