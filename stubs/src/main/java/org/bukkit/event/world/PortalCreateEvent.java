// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final CreateReason reason;
    private boolean cancelled;

    /**
     * Unlike Bukkit's event, this stub holds no portal blocks and no creating entity, only world
     * and reason.
     */
    public PortalCreateEvent(World world, CreateReason reason) {
        super(world);
        this.reason = reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public CreateReason getReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public enum CreateReason { FIRE, NETHER_PAIR, END_PLATFORM }
}
