// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private double damage;
    private final DamageCause cause;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, double damage, DamageCause cause) {
        super(entity);
        this.damage = damage;
        this.cause = cause;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public double getDamage() {
        return damage;
    }

    /**
     * Only one plain number is stored here, unlike Bukkit, where setDamage sets the base damage
     * modifier and rescales the other modifiers.
     */
    public void setDamage(double damage) {
        this.damage = damage;
    }

    /**
     * Returns the raw damage unchanged, unlike Bukkit, which sums all damage modifiers such as
     * armor and resistance into the final value.
     */
    public final double getFinalDamage() {
        return damage;
    }

    public DamageCause getCause() {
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

    public enum DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, CUSTOM, FREEZE, KILL }
}
