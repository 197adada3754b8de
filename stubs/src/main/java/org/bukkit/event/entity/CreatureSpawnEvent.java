// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
        super(entity);
        this.spawnReason = spawnReason;
    }

    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, BREEDING, CUSTOM, DEFAULT, COMMAND }
}
