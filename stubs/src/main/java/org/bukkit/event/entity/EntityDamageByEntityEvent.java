// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity entity, double damage, DamageCause cause, Entity damager) {
        super(entity, damage, cause);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
