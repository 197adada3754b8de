// Stand-in for the Paper server API: a command a plug-in declares in plugin.yml.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.plugin.Plugin;

/**
 * A plugin.yml command. It runs only while its plug-in is enabled and the sender has its
 * permission, and sends its usage when the executor returns false.
 */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage(Component.text("Cannot execute command '" + commandLabel + "' in plugin "
                    + owner.getName() + ": the plugin is disabled.", NamedTextColor.RED));
            return false;
        }
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            ok = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel
                    + "' in plugin " + owner.getName(), t);
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(LegacyComponentSerializer.legacySection().deserialize(line));
            }
        }
        return ok;
    }

    /** Asks the tab completer (or an executor that is one); the default completion when it gives null. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = null;
        try {
            if (completer != null) out = completer.onTabComplete(sender, this, alias, args);
            if (out == null && executor instanceof TabCompleter tc) out = tc.onTabComplete(sender, this, alias, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception during tab completion of '" + alias
                    + "' in plugin " + owner.getName(), t);
        }
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
