// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemSpawnEvent extends EntitySpawnEvent {
    public ItemSpawnEvent(Item entity) {
        super(entity);
    }

    public Item getEntity() {
        return (Item) super.getEntity();
    }
}
