// Stand-in for the Paper server API: runs a plug-in command.
package org.bukkit.command;

/** Handles a command; returning false makes the command send its usage. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
