// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Component reason;
    private Component leaveMessage;
    private boolean cancelled;

    public PlayerKickEvent(Player player, Component reason, Component leaveMessage) {
        super(player);
        this.reason = reason;
        this.leaveMessage = leaveMessage;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * The reason is fixed in this stub; Paper also has reason(Component) to change it.
     */
    public Component reason() {
        return reason;
    }

    public Component leaveMessage() {
        return leaveMessage;
    }

    public void leaveMessage(Component leaveMessage) {
        this.leaveMessage = leaveMessage;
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
