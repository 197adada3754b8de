// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private Component quitMessage;
    private final QuitReason reason;

    public PlayerQuitEvent(Player player, Component quitMessage, QuitReason reason) {
        super(player);
        this.quitMessage = quitMessage;
        this.reason = reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(Component quitMessage) {
        this.quitMessage = quitMessage;
    }

    public QuitReason getReason() {
        return reason;
    }

    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }
}
