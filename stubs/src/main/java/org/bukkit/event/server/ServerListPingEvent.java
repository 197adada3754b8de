// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.server;

import java.net.InetAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends ServerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final InetAddress address;
    private Component motd;
    private int maxPlayers;
    private final int numPlayers;
    private boolean cancelled;

    /**
     * Takes the maximum before the online count, the reverse of Bukkit's order, which is
     * numPlayers then maxPlayers.
     */
    public ServerListPingEvent(InetAddress address, Component motd, int maxPlayers, int numPlayers) {
        this.address = address;
        this.motd = motd;
        this.maxPlayers = maxPlayers;
        this.numPlayers = numPlayers;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Component motd() {
        return motd;
    }

    public void motd(Component motd) {
        this.motd = motd;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
