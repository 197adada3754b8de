// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;

public class PotionSplashEvent extends ProjectileHitEvent {
    private final Collection<LivingEntity> affectedEntities;

    public PotionSplashEvent(ThrownPotion entity, Entity hitEntity, Block hitBlock, Collection<LivingEntity> affectedEntities) {
        super(entity, hitEntity, hitBlock);
        this.affectedEntities = new ArrayList<>(affectedEntities);
    }

    public ThrownPotion getEntity() {
        return (ThrownPotion) super.getEntity();
    }

    /**
     * Returns the stored list itself; the server API returns a fresh copy each call.
     */
    public Collection<LivingEntity> getAffectedEntities() {
        return affectedEntities;
    }
}
