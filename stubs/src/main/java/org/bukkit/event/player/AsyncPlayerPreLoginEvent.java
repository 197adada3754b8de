// Stand-in for the Paper server API: the event keeps its state in fields.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String name;
    private final UUID uniqueId;
    private final InetAddress address;
    private Result loginResult = Result.ALLOWED;
    private Component kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        super(true);
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void disallow(Result result, Component message) {
        this.loginResult = result;
        this.kickMessage = message;
    }

    /** The result set by {@link #disallow}; starts as ALLOWED. */
    public Result getLoginResult() {
        return loginResult;
    }

    /** The message set by {@link #disallow}, or null while the login is allowed. */
    public Component kickMessage() {
        return kickMessage;
    }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
