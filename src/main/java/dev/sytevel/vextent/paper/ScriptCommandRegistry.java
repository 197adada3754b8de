/*
 * Publishes script-defined commands into the server's command map at runtime and takes them out
 * again. bind wraps a CommandSpec in a ScriptCommand, registers it under the plugin's lowercased
 * name as fallback prefix, tracks it in live and returns a Runnable that undoes all of it. Both
 * bind and removal end in sync, which refreshes command trees on the main thread, while shutdown
 * removes every tracked command without syncing. A removed command that is still referenced keeps
 * answering but does nothing, because kill clears its spec.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.script.CommandSpec;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class ScriptCommandRegistry {
    private final Plugin plugin;

    /**
     * Adapts a Bukkit CommandSender to the script-side context; every non-player sender shares the
     * key "console".
     */
    private static final class Ctx implements CommandSpec.Ctx {
        final CommandSender s;

        Ctx(CommandSender s) {
            this.s = s;
        }

        @Override
        public Object sender() {
            return s;
        }

        @Override
        public boolean isPlayer() {
            return s instanceof Player;
        }

        @Override
        public Object player() {
            return s instanceof Player p ? p : null;
        }

        @Override
        public boolean hasPermission(String perm) {
            return s.hasPermission(perm);
        }

        @Override
        public void reply(String m) {
            s.sendMessage(Text.color(m));
        }

        @Override
        public String senderKey() {
            return s instanceof Player p ? p.getUniqueId().toString() : "console";
        }
    }

    private static final class ScriptCommand extends Command {
        /**
         * Volatile so a kill is seen by the next execute or tabComplete; both copy it into a local
         * first, so a concurrent kill cannot null it between the check and the call.
         */
        private volatile CommandSpec spec;

        ScriptCommand(CommandSpec spec) {
            super(spec.name, spec.description == null ? "" : spec.description, spec.usageLine(), spec.aliases);
            this.spec = spec;
            // A null or empty permission leaves the command without one.
            if (spec.permission != null && !spec.permission.isEmpty()) {
                setPermission(spec.permission);
            }
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            CommandSpec s = spec;
            // Also refuses to run once the spec's script is no longer active, returning false.
            if (s != null && s.script.active) {
                return s.execute(new Ctx(sender), label, args);
            }
            return false;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            CommandSpec s = spec;
            if (s != null && s.script.active) {
                return s.suggest(new Ctx(sender), args);
            }
            return List.of();
        }

        void kill() {
            spec = null;
        }
    }

    /**
     * Commands registered and not yet removed, in registration order.
     */
    private final Set<ScriptCommand> live = Collections.synchronizedSet(new LinkedHashSet<>());
    private static volatile Method syncMethod;
    private static volatile boolean syncLooked;

    ScriptCommandRegistry(Plugin p) {
        plugin = p;
    }

    private CommandMap map() {
        return Bukkit.getCommandMap();
    }

    Runnable bind(CommandSpec spec) {
        ScriptCommand cmd = new ScriptCommand(spec);
        map().register(plugin.getName().toLowerCase(Locale.ROOT), cmd);
        live.add(cmd);
        sync();
        return () -> remove(cmd);
    }

    /**
     * kill comes first so a caller already holding the command stops doing work before its map
     * entries go.
     */
    private void remove(ScriptCommand cmd) {
        cmd.kill();
        live.remove(cmd);
        // Drop every known-command entry (name and aliases) pointing at this command, then unregister it.
        map().getKnownCommands().values().removeIf(c -> c == cmd);
        cmd.unregister(map());
        sync();
    }

    private void sync() {
        // The scheduler refuses tasks from a disabled plugin, so while it is disabled the resync
        // is skipped.
        if (!plugin.isEnabled()) {
            return;
        }
        // On the main thread: resync the server's command tree and each player's command list.
        Bukkit.getScheduler().runTask(plugin, () -> {
            syncServer();
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.updateCommands();
            }
        });
    }

    private static void syncServer() {
        // syncLooked limits the reflective lookup to one attempt; a failed lookup leaves
        // syncMethod null and is not retried.
        if (!syncLooked) {
            syncLooked = true;
            try {
                syncMethod = Bukkit.getServer().getClass().getMethod("syncCommands");
            } catch (ReflectiveOperationException ignored) {
                // Server has no syncCommands method; skip the server-side resync.
            }
        }
        Method m = syncMethod;
        if (m == null) {
            return;
        }
        try {
            m.invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException ignored) {
        }
    }

    void shutdown() {
        // Iterates a snapshot of live, then clears it; unlike remove, no resync is scheduled.
        for (ScriptCommand c : new ArrayList<>(live)) {
            c.kill();
            map().getKnownCommands().values().removeIf(x -> x == c);
            c.unregister(map());
        }
        live.clear();
    }
}
