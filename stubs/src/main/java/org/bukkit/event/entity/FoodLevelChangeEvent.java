// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private int foodLevel;
    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity entity, int foodLevel) {
        super(entity);
        this.foodLevel = foodLevel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public HumanEntity getEntity() {
        return (HumanEntity) super.getEntity();
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    /**
     * No clamp here; the server API limits the level to 0 through 20.
     */
    public void setFoodLevel(int level) {
        this.foodLevel = level;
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
