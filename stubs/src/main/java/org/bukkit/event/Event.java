// Stand-in for the Paper server API: the base class of every event.
package org.bukkit.event;

/**
 * Something that happened on the server. Each concrete event class keeps its own
 * {@link HandlerList} and returns it from {@link #getHandlers()}.
 */
public abstract class Event {

    private final boolean async;

    /** A synchronous event, fired on the primary thread. */
    public Event() {
        this(false);
    }

    /** An event that is fired off the primary thread when {@code isAsync} is true. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** Whether this event is fired off the primary thread. */
    public final boolean isAsynchronous() {
        return async;
    }

    /** The simple name of the event class. */
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
