// Stand-in for the Paper server API: the server's command table.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

/** Commands by lower-case label: name, aliases and {@code prefix:name}. */
public interface CommandMap {

    /**
     * Adds {@code prefix:name} and, where still free, the name and the aliases. Returns whether
     * the command got its own name.
     */
    boolean register(String fallbackPrefix, Command command);

    /** The live, mutable table (lower-case label to command). */
    Map<String, Command> getKnownCommands();

    /** The command for a label (case-insensitive), or null. */
    Command getCommand(String name);

    /** Runs a command line (without the slash); false when no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine);

    /** Completions for the last word of the line, or null when no command matches. */
    List<String> tabComplete(CommandSender sender, String commandLine);
}
