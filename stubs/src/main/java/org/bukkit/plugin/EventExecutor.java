// Stand-in for the Paper server API: calls a listener with an event.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Hands one event to one listener. */
@FunctionalInterface
public interface EventExecutor {

    void execute(Listener listener, Event event);
}
