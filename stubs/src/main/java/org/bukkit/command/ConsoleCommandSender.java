// Stand-in for the Paper server API: the server console as a command sender.
package org.bukkit.command;

/** The console: has every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
