// Stand-in for the Paper server API: base event that keeps the shared state in fields.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

public abstract class HangingEvent extends Event {
    private final Hanging entity;

    public HangingEvent(Hanging entity) {
        this.entity = entity;
    }

    public Hanging getEntity() {
        return entity;
    }
}
