// Stand-in for the Paper server API: the kinds of entity.
package org.bukkit.entity;

/** A sample of entity kinds. Each says whether it can be spawned and whether it is alive. */
public enum EntityType {
    ZOMBIE(true, true),
    SKELETON(true, true),
    CREEPER(true, true),
    SPIDER(true, true),
    PIG(true, true),
    COW(true, true),
    SHEEP(true, true),
    CHICKEN(true, true),
    WOLF(true, true),
    VILLAGER(true, true),
    ARROW(true, false),
    ITEM(false, false),
    LIGHTNING_BOLT(false, false),
    PLAYER(false, true);

    private final boolean spawnable;
    private final boolean alive;

    EntityType(boolean spawnable, boolean alive) {
        this.spawnable = spawnable;
        this.alive = alive;
    }

    /** Whether World.spawnEntity can create this kind. */
    public boolean isSpawnable() {
        return spawnable;
    }

    /** Whether this kind is a living entity. */
    public boolean isAlive() {
        return alive;
    }
}
