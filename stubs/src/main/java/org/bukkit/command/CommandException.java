// Stand-in for the Paper server API: an error thrown while running a command.
package org.bukkit.command;

/** Wraps an exception thrown by a command's executor or completer. */
public class CommandException extends RuntimeException {

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
