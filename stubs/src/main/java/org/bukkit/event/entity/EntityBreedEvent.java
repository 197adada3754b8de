// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final LivingEntity mother;
    private final LivingEntity father;
    private final LivingEntity breeder;
    private boolean cancelled;

    /**
     * No experience amount or bredWith item is held here, unlike Bukkit, which adds getExperience,
     * setExperience and getBredWith.
     */
    public EntityBreedEvent(LivingEntity entity, LivingEntity mother, LivingEntity father, LivingEntity breeder) {
        super(entity);
        this.mother = mother;
        this.father = father;
        this.breeder = breeder;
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

    public LivingEntity getMother() {
        return mother;
    }

    public LivingEntity getFather() {
        return father;
    }

    public LivingEntity getBreeder() {
        return breeder;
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
