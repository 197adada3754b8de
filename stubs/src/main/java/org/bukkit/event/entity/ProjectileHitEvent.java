// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity hitEntity;
    private final Block hitBlock;
    private boolean cancelled;

    /**
     * Takes no hit block face, unlike Paper's event, which also reports the face that was hit.
     */
    public ProjectileHitEvent(Projectile entity, Entity hitEntity, Block hitBlock) {
        super(entity);
        this.hitEntity = hitEntity;
        this.hitBlock = hitBlock;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public Projectile getEntity() {
        return (Projectile) super.getEntity();
    }

    public Entity getHitEntity() {
        return hitEntity;
    }

    public Block getHitBlock() {
        return hitBlock;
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
