// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;

public class ProjectileLaunchEvent extends EntitySpawnEvent {
    public ProjectileLaunchEvent(Projectile entity) {
        super(entity);
    }

    public Projectile getEntity() {
        return (Projectile) super.getEntity();
    }
}
