// Stand-in for the Paper server API: offers completions for a plug-in command.
package org.bukkit.command;

import java.util.List;

/** Completions for the last argument; null means "use the default". */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
