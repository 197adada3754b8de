package dev.sytevel.vextent.paper;

import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * A custom, script-defined event carrying a name and attached data.
 */
public final class CustomEvent extends Event {

    /**
     * Bukkit needs one HandlerList per event class, shared by every instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String name;
    private final Map<Object, Object> data;

    public CustomEvent(String name, Map<Object, Object> data) {
        this.name = name;
        // Stores the caller's map itself, so later changes to that map are visible through data().
        this.data = data;
    }

    /** The event id this was fired with. */
    public String name() {
        return name;
    }

    /** The data attached to this event. */
    public Map<Object, Object> data() {
        return data;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method by name when registering listeners, so it must stay.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
