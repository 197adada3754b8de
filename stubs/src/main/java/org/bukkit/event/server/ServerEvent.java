// Stand-in for the Paper server API: base event that keeps the shared state in fields.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
}
