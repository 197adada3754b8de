// Stand-in for the Paper server API: a command with a name, aliases, usage and permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command the command map can dispatch to. */
public abstract class Command {

    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;
    private CommandMap commandMap;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "" : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    /** Runs the command; {@code commandLabel} is the label it was called by. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default: names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True when no permission is set or the sender has it; otherwise tells the sender and returns false. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        target.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
        return false;
    }

    /** Ties this command to a map; false if it is already tied to another one. */
    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = map;
        return true;
    }

    /** Unties this command from the map; false if it is tied to another one. */
    public boolean unregister(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = null;
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
