// Stand-in for the Paper server API: anything that can run commands and receive messages.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Runs commands; messages reach it through adventure's {@code sendMessage(Component)}. */
public interface CommandSender extends Audience {

    boolean hasPermission(String name);

    String getName();
}
