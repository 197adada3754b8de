// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private int droppedExp;
    private final List<ItemStack> drops;
    private boolean cancelled;

    public EntityDeathEvent(LivingEntity entity, int droppedExp, List<ItemStack> drops) {
        super(entity);
        this.droppedExp = droppedExp;
        // Copies drops, so later edits to the caller's list are not seen here; Paper keeps the
        // given list itself.
        this.drops = new ArrayList<>(drops);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(int exp) {
        this.droppedExp = exp;
    }

    public List<ItemStack> getDrops() {
        return drops;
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
