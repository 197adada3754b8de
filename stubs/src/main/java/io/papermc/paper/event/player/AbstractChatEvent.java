// Stand-in for the Paper server API: base event that keeps the shared state in fields.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    private Component message;
    private boolean cancelled;

    /**
     * The event keeps only the async flag, the player and the message; Paper's event also carries
     * viewers, a renderer and the original message, which this stub lacks.
     */
    public AbstractChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    public final Component message() {
        return message;
    }

    public final void message(Component message) {
        this.message = message;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
