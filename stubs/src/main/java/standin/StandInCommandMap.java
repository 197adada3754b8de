// Stand-in for the Paper server API: the command table, looked up by lower-case label.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/**
 * One live map from lower-case label to command. A command is entered under
 * {@code prefix:name} and {@code prefix:alias}, and under its name and aliases when those are
 * still free. Removing entries from {@link #getKnownCommands()} removes the labels.
 */
public final class StandInCommandMap implements CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + name, command);
        Command had = known.putIfAbsent(name, command);
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).trim();
            known.put(prefix + ":" + a, command);
            known.putIfAbsent(a, command);
        }
        command.register(this);
        return had == null || had == command;
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0];
        Command c = getCommand(label);
        if (c == null) return false;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            c.execute(sender, label, args);
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + c, t);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            // Only the label so far: complete it from the known labels.
            String start = commandLine.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String label : known.keySet()) if (label.startsWith(start)) out.add(label);
            out.sort(null);
            return out;
        }
        String label = commandLine.substring(0, space);
        Command c = getCommand(label);
        if (c == null) return null;
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        try {
            return c.tabComplete(sender, label, args);
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception during tab completion of '" + commandLine + "' in " + c, t);
        }
    }
}
