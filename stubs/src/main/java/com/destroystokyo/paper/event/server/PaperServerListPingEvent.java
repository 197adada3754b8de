// Stand-in for the Paper server API: the event keeps its state in fields.
package com.destroystokyo.paper.event.server;

import java.net.InetAddress;
import net.kyori.adventure.text.Component;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent {
    public PaperServerListPingEvent(InetAddress address, Component motd, int maxPlayers, int numPlayers) {
        super(address, motd, maxPlayers, numPlayers);
    }
}
