// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Action action;
    private final Cause cause;
    private boolean cancelled;

    /**
     * No old or new potion effect or override flag is carried here, unlike Bukkit, which adds
     * getOldEffect, getNewEffect and setOverride.
     */
    public EntityPotionEffectEvent(Entity entity, Action action, Cause cause) {
        super(entity);
        this.action = action;
        this.cause = cause;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public Action getAction() {
        return action;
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

    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }

    public enum Cause { AREA_EFFECT_CLOUD, ATTACK, BEACON, COMMAND, FOOD, MILK, PLUGIN, POTION_DRINK, POTION_SPLASH, EXPIRATION, UNKNOWN }
}
