// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;

public class ServerLoadEvent extends ServerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final LoadType type;

    public ServerLoadEvent(LoadType type) {
        this.type = type;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public LoadType getType() {
        return type;
    }

    public enum LoadType { STARTUP, RELOAD }
}
