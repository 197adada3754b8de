// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * The target is final and has no setter in this stub, unlike Bukkit, where setTarget lets a
     * listener change or clear the target.
     */
    private final Entity target;
    private final TargetReason reason;
    private boolean cancelled;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        super(entity);
        this.target = target;
        this.reason = reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public Entity getTarget() {
        return target;
    }

    public TargetReason getReason() {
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

    public enum TargetReason { TARGET_DIED, CLOSEST_PLAYER, TARGET_ATTACKED_ENTITY, FORGOT_TARGET, CUSTOM, UNKNOWN }
}
