/*
 * Runs the /vextent admin command and its tab completion on a Paper server. onCommand checks the
 * vextent.admin permission, takes the subcommand from the first argument (help when there is none)
 * and passes the sender and the raw argument array to one private handler. Any RuntimeException a
 * handler throws is reported to the sender rather than propagated, and a stack trace is printed
 * only in debug mode. Handlers read the engine, script manager and extension manager held by the
 * plugin, and reply through say (prefixed) or raw (unprefixed). Both translate & colour codes.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.error.Diagnostic;
import dev.sytevel.vextent.core.error.ErrorLog;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.ext.ExtensionManager;
import dev.sytevel.vextent.core.func.Fn;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Platform;
import dev.sytevel.vextent.core.run.Settings;
import dev.sytevel.vextent.core.run.Stats;
import dev.sytevel.vextent.core.run.TaskRegistry;
import dev.sytevel.vextent.core.script.CompiledScript;
import dev.sytevel.vextent.core.script.ScriptManager;
import dev.sytevel.vextent.core.script.Trigger;
import dev.sytevel.vextent.core.skript.SkriptConverter;
import dev.sytevel.vextent.core.syntax.EventDef;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;
import dev.sytevel.vextent.core.vars.VarNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** /vextent: reload / scripts / errors / inspect / profile / parse / version. */
final class VextentCommand implements CommandExecutor, TabCompleter {

    /**
     * Names offered when completing the first argument. They mirror the cases in onCommand, so a
     * new subcommand has to be added in both places.
     */
    private static final List<String> SUBS = List.of("help", "reload", "scripts", "errors", "debug",
            "inspect", "profile", "parse", "version", "convert", "extensions");
    private final VextentPlugin plugin;

    VextentCommand(VextentPlugin plugin) { this.plugin = plugin; }
    /**
     * Reads the plugin's engine field on every call instead of caching it, so each handler sees
     * whatever engine the plugin holds at that moment.
     */
    private Engine engine() { return plugin.engine; }

    private static void say(CommandSender s, String m) { s.sendMessage(Text.color("&8[&bVextent&8] &7" + m)); }
    private static void raw(CommandSender s, String m) { s.sendMessage(Text.color(m)); }
    /**
     * Uses Locale.ROOT so the decimal separator is always a dot whatever the server locale; for
     * example 3.14159 becomes "3.14".
     */
    private static String f(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    @Override
    public boolean onCommand(CommandSender s, Command c, String label, String[] a) {
        // The permission check comes before any argument handling. Returning true tells Bukkit the
        // command was handled, so it prints no usage text.
        if (!s.hasPermission("vextent.admin")) { say(s, "&cYou don't have permission to use this."); return true; }
        // No arguments falls back to help. Lowercasing with Locale.ROOT lets "RELOAD" match
        // "reload".
        String sub = a.length == 0 ? "help" : a[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "help"       -> help(s);
                case "reload"     -> reload(s, a);
                case "scripts"    -> scripts(s);
                case "errors"     -> errors(s, a);
                case "debug"      -> debug(s, a);
                case "inspect"    -> inspect(s, a);
                case "profile"    -> profile(s, a);
                case "parse"      -> parse(s, a);
                case "version"    -> version(s);
                case "convert"    -> convert(s, a);
                case "extensions" -> extensions(s);
                // Echoes the argument as typed. a[0] exists here, because an empty array would
                // have selected "help".
                default           -> say(s, "&cUnknown subcommand '" + a[0] + "'. Try &f/vextent help&c.");
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught. The reply shows the simple class name, plus ":
            // message" when the exception has one.
            say(s, "&cThat command failed: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
            if (engine().settings.debug) e.printStackTrace();
        }
        return true;
    }

    private void help(CommandSender s) {
        say(s, "&bVextent &7commands:");
        raw(s, "&f/vextent reload [script] &7- reload config and scripts");
        raw(s, "&f/vextent scripts &7- list loaded scripts");
        raw(s, "&f/vextent errors [number|clear] &7- recent script errors");
        raw(s, "&f/vextent debug [on|off] &7- toggle debug mode (stack traces, debug effect)");
        raw(s, "&f/vextent inspect <script|var|functions|events|tasks|storage|webhooks> &7- look inside the runtime");
        raw(s, "&f/vextent profile [reset] &7- where time is spent");
        raw(s, "&f/vextent parse <statement|script> &7- check syntax without running");
        raw(s, "&f/vextent convert <file.sk|folder> &7- convert Skript to Vextent");
        raw(s, "&f/vextent extensions &7- loaded extensions");
        raw(s, "&f/vextent version &7- version information");
    }

    private void reload(CommandSender s, String[] a) {
        // The timer starts before either reload path, so the reported time covers the whole
        // reload.
        long t0 = System.nanoTime();
        if (a.length > 1) {
            // With a name, only that script is reloaded. A null result means the manager knows no
            // script by that name.
            ScriptManager.Result r = plugin.scripts.reload(a[1]);
            if (r == null) { say(s, "&cNo script named '" + a[1] + "'."); return; }
            // Nanoseconds become milliseconds by dividing by 1e6; for example 2,500,000 ns prints
            // "2.50 ms".
            String ms = f((System.nanoTime() - t0) / 1e6);
            switch (r.status()) {
                // Warnings are appended only when there are any, with singular or plural wording,
                // e.g. " (1 warning)" or " (3 warnings)".
                case LOADED -> say(s, "&aReloaded &f" + r.name() + " &7in " + ms + " ms"
                        + (r.warnings() > 0 ? " &e(" + r.warnings() + " warning" + (r.warnings() == 1 ? "" : "s") + ")" : ""));
                // If the manager still returns a script under this name after a failed reload, the
                // message tells the sender that the earlier compiled version is still in place.
                case FAILED -> say(s, "&c" + r.name() + " has " + r.errors() + " error" + (r.errors() == 1 ? "" : "s")
                        + (plugin.scripts.get(r.name()) != null ? ". The previous version is still running." : ".")
                        + " &7See /vextent errors");
                case REMOVED -> say(s, "&eUnloaded &f" + r.name() + " &7(file deleted)");
                // Covers UNCHANGED and any other status not named above.
                default -> say(s, "&7" + r.name() + " is unchanged.");
            }
            return;
        }
        // The plugin-level reload runs first, and the scripts are reloaded after it.
        plugin.reloadAll();
        List<ScriptManager.Result> rs = plugin.scripts.reloadAll();
        int loaded = 0, same = 0, failed = 0, removed = 0;
        // There is no default branch, so a status outside these four is counted in none of the
        // totals.
        for (ScriptManager.Result r : rs) switch (r.status()) {
            case LOADED -> loaded++;
            case FAILED -> failed++;
            case REMOVED -> removed++;
            case UNCHANGED -> same++;
        }
        // The failed count turns red only when it is above zero.
        say(s, "&aReload finished in " + f((System.nanoTime() - t0) / 1e6) + " ms: &f" + loaded + " loaded&7, "
                + same + " unchanged, " + (failed > 0 ? "&c" : "&7") + failed + " failed&7, " + removed + " removed.");
        if (failed > 0) say(s, "&7Scripts with errors keep their previous version. See &f/vextent errors&7.");
    }

    private void scripts(CommandSender s) {
        var all = plugin.scripts.scripts();
        // The failing count comes from the manager's failures map and is left out when that map is
        // empty.
        say(s, "&b" + all.size() + " script" + (all.size() == 1 ? "" : "s") + " loaded"
                + (plugin.scripts.failures().isEmpty() ? "" : " &7(&c" + plugin.scripts.failures().size() + " failing&7)"));
        for (CompiledScript c : all) {
            // Runs are counted per trigger, so the script's line adds up those of its triggers.
            long runs = 0, nanos = 0;
            for (Trigger t : c.triggers()) { runs += t.stats().runs.sum(); nanos += t.stats().nanos.sum(); }
            // The summed nanoseconds are shown as milliseconds, e.g. 4,200,000 ns prints "4.20
            // ms". Diagnostics appear as notes only when the script has some.
            raw(s, "&a\u2714 &f" + c.name + (c.skript ? " &8(skript)" : "")
                    + " &7- " + c.events.size() + " events, " + c.commands.size() + " commands, "
                    + c.timers.size() + " timers, " + c.functions.size() + " functions, "
                    + runs + " runs, " + f(nanos / 1_000_000.0) + " ms"
                    + (c.diagnostics.isEmpty() ? "" : " &e" + c.diagnostics.size() + " notes"));
        }
        // Failing scripts are listed after the loaded ones, so a name can appear in both lists.
        // Only diagnostics that are errors are counted; warnings are not.
        for (String n : plugin.scripts.failures().keySet())
            raw(s, "&c\u2718 &f" + n + " &7- " + plugin.scripts.failures().get(n).stream()
                    .filter(Diagnostic::isError).count() + " errors"
                    + (plugin.scripts.get(n) != null ? " (old version running)" : " (not loaded)"));
    }

    private void errors(CommandSender s, String[] a) {
        Engine e = engine();
        // Clear empties only the runtime log. Load errors come from the failures map and stay
        // until those scripts load again.
        if (a.length > 1 && a[1].equalsIgnoreCase("clear")) { e.errors.clear(); say(s, "&aCleared the runtime error log."); return; }
        List<ErrorLog.Entry> runtime = e.errors.snapshot();
        // load/parse errors of currently-failing scripts
        List<String[]> load = new ArrayList<>(); // [script, formatted report]
        // Each error diagnostic of a failing script is formatted with a null cause and paired with
        // its script name.
        for (var en : plugin.scripts.failures().entrySet())
            for (Diagnostic d : en.getValue()) if (d.isError()) load.add(new String[]{en.getKey(), e.format(d, null)});

        if (a.length > 1) {
            // Any second argument other than "clear" must be a whole number.
            int n; try { n = Integer.parseInt(a[1]); } catch (NumberFormatException ex) { say(s, "&cUse a number from the list, or 'clear'."); return; }
            // Load errors come first and all runtime entries follow, which matches the numbering
            // of the listing below. With 2 load errors, the first runtime error is #3.
            List<String> flat = new ArrayList<>();
            for (String[] l : load) flat.add(l[1]);
            for (ErrorLog.Entry en : runtime) flat.add(e.format(en.diagnostic, en.cause));
            // Numbers are 1-based and checked against the combined list before indexing.
            if (n < 1 || n > flat.size()) { say(s, "&cNo error #" + n + "."); return; }
            // Each line of the report is sent as plain Component.text, so & codes in it are not
            // translated.
            for (String line : flat.get(n - 1).split("\n")) s.sendMessage(Component.text(line));
            return;
        }
        if (load.isEmpty() && runtime.isEmpty()) { say(s, "&aNo errors."); return; }
        // One counter runs across both sections, so the runtime numbers continue after the load
        // errors.
        int i = 1;
        if (!load.isEmpty()) say(s, "&cLoad errors:");
        // Walks the failures in the same order as 'load' above, so each number names its own error.
        for (var en : plugin.scripts.failures().entrySet()) for (Diagnostic d : en.getValue()) if (d.isError()) {
            // A line number is shown only when the diagnostic has a position with a line above
            // zero.
            raw(s, "&8#" + (i++) + " &f" + en.getKey() + (d.pos() != null && d.pos().line() > 0 ? ":" + d.pos().line() : "")
                    + " &7" + d.message());
        }
        if (!runtime.isEmpty()) say(s, "&cRuntime errors (newest first):");
        // Only the first ten runtime entries are listed. The numbered detail view indexes every
        // entry, so higher numbers still resolve.
        for (ErrorLog.Entry en : runtime.stream().limit(10).toList()) {
            Diagnostic d = en.diagnostic;
            // A null script is shown as "?", and an entry that repeated shows its count, e.g.
            // "(x3)".
            raw(s, "&8#" + (i++) + " &f" + (en.script == null ? "?" : en.script)
                    + (d.pos() != null && d.pos().line() > 0 ? ":" + d.pos().line() : "")
                    + " &8[" + d.category().label + "] &7" + d.message()
                    + (en.count > 1 ? " &e(x" + en.count + ")" : ""));
        }
        say(s, "&7Use &f/vextent errors <number>&7 for the full report, &f/vextent errors clear&7 to reset.");
    }

    private void debug(CommandSender s, String[] a) {
        Settings st = engine().settings;
        // With an argument, "on" or "true" in any case turns debug on and any other word turns it
        // off. Without an argument, the current setting is flipped.
        boolean on = a.length > 1 ? a[1].equalsIgnoreCase("on") || a[1].equalsIgnoreCase("true") : !st.debug;
        st.debug = on;
        // The static stack-capture flag is set together with the setting so that both always
        // agree.
        VextentException.captureStacks = on;
        say(s, "Debug mode is now " + (on ? "&aON" : "&cOFF") + "&7."
                + (on ? " Errors include Java stack traces and 'debug' effects log." : ""));
    }

    private void inspect(CommandSender s, String[] a) {
        if (a.length < 2) {
            // Uses usage text that lists a subset of the targets handled below.
            say(s, "&cUsage: /vextent inspect <script <name>|var <path>|functions|events|tasks|storage>");
            return;
        }
        Engine e = engine();
        switch (a[1].toLowerCase(Locale.ROOT)) {
            case "script" -> {
                if (a.length < 3) { say(s, "&cUsage: /vextent inspect script <name>"); return; }
                CompiledScript c = plugin.scripts.get(a[2]);
                if (c == null) { say(s, "&cNo loaded script named '" + a[2] + "'."); return; }
                say(s, "&b" + c.name + (c.skript ? " &7(Skript)" : ""));
                // The hash is cut to at most 10 characters, and a shorter hash is shown whole. An
                // empty namespace is shown as "-".
                raw(s, "&7File: &f" + c.file + "  &7Hash: &f" + c.hash.substring(0, Math.min(10, c.hash.length()))
                        + "  &7Namespace: &f" + (c.namespace.isEmpty() ? "-" : c.namespace));
                // loadedAt is passed to Date(long), so it is epoch milliseconds.
                raw(s, "&7Loaded: &f" + new Date(c.loadedAt) + "  &7Pending tasks: &f" + c.tasks.get());
                for (Trigger t : c.triggers())
                    raw(s, " &8- &f" + t.label() + " &7(line " + t.line + ") runs " + t.stats().runs.sum()
                            + ", avg " + f(t.stats().avgMicros()) + " \u00b5s, max " + f(t.stats().max.get() / 1000.0)
                            + " \u00b5s, errors " + t.stats().errors.sum());
                for (Fn fn : c.functions)
                    raw(s, " &8- &ffunction " + fn.signature() + " &7calls " + fn.stats.runs.sum()
                            + ", avg " + f(fn.stats.avgMicros()) + " \u00b5s");
                for (CompiledScript.DbDecl d : c.databases)
                    raw(s, " &8- &fdatabase " + d.name() + " &7(" + d.options().get("type") + ")");
                if (!c.imports.isEmpty()) raw(s, "&7Imports: &f" + c.imports);
                if (!c.meta.isEmpty()) raw(s, "&7Meta: &f" + c.meta);
                if (!c.config.isEmpty()) raw(s, "&7Config: &f" + c.config);
            }
            case "var", "variable" -> {
                if (a.length < 3) { say(s, "&cUsage: /vextent inspect var <path>   e.g. players.abc.stats"); return; }
                // The path is lowercased and split on dots, so "Players.ABC.stats" becomes
                // ["players", "abc", "stats"].
                String[] path = a[2].toLowerCase(Locale.ROOT).split("\\.");
                VarNode n = e.vars.node(path, false);
                if (n == null) { say(s, "&7Not set: &f" + a[2]); return; }
                // A node can exist with no value of its own, for example when only its children
                // are set. Such a node prints "<no value>".
                raw(s, "&7" + a[2] + " = &f" + (n.value == null ? "<no value>" : Values.toText(n.value)
                        + " &8(" + Types.describe(n.value) + ")"));
                var keys = n.childKeys();
                // At most 15 child keys are printed, followed by "..." when there are more. The
                // word switches between "child" and "children".
                raw(s, "&7" + keys.size() + " child" + (keys.size() == 1 ? "" : "ren")
                        + (keys.isEmpty() ? "" : ": &f" + String.join(", ", keys.subList(0, Math.min(15, keys.size())))
                        + (keys.size() > 15 ? " &7..." : "")));
            }
            case "functions" -> {
                var fns = e.functions.all();
                say(s, "&b" + fns.size() + " functions");
                // Only functions whose nat is null are listed one by one, with their origin
                // script. The rest are only counted on the next line.
                for (Fn fn : fns)
                    if (fn.nat == null)
                        raw(s, " &f" + fn.signature() + " &8(" + (fn.origin == null ? "?" : fn.origin.scriptName()) + ")");
                raw(s, "&7+ " + fns.stream().filter(x -> x.nat != null).count() + " built-in functions");
            }
            case "events" -> {
                // The filter is lowercased and matched as a substring of the event id or of any
                // pattern source. Those strings are compared as they are stored.
                String filter = a.length > 2 ? a[2].toLowerCase(Locale.ROOT) : "";
                List<EventDef> defs = e.registry.events.stream()
                        .filter(d -> filter.isEmpty() || d.id.contains(filter) || d.patterns.stream().anyMatch(p -> p.source.contains(filter)))
                        .toList();
                say(s, "&b" + defs.size() + " events" + (filter.isEmpty() ? " &7(filter with /vextent inspect events <text>)" : ""));
                // At most 40 events are printed, each by its first pattern. The remainder is only
                // counted.
                for (EventDef d : defs.stream().limit(40).toList())
                    raw(s, " &f" + d.patterns.get(0).source + " &8[" + d.id + "] &7values: "
                            + String.join(", ", d.values.keySet()));
                if (defs.size() > 40) raw(s, "&7... " + (defs.size() - 40) + " more");
            }
            case "webhooks" -> {
                var ws = e.webhookServer;
                // A null webhook server is reported as off. The registered webhooks are still
                // listed below.
                say(s, ws == null ? "&7Webhook server is off (webhooks.enabled in config.yml)." : "&aListening on &f" + ws.address());
                for (var w : e.webhooks.values())
                    raw(s, " &f" + (w.method == null ? "ANY" : w.method) + " " + w.path + " &7- " + w.script.name
                            + ", " + w.stats.runs.sum() + " requests");
            }
            case "tasks" -> {
                List<TaskRegistry.Entry> l = e.tasks.list();
                say(s, "&b" + l.size() + " repeating tasks");
                // Lists at most 30 repeating tasks. The size above is the full count.
                for (TaskRegistry.Entry en : l.stream().limit(30).toList())
                    raw(s, " &8#" + en.id + " &f" + en.script + (en.name == null ? "" : " &7as " + en.name));
                // Per-script pending counters are shown only for scripts that have a count above
                // zero.
                for (CompiledScript c : plugin.scripts.scripts())
                    if (c.tasks.get() > 0) raw(s, " &7" + c.name + ": &f" + c.tasks.get() + " pending tasks/waits");
            }
            case "storage" -> {
                raw(s, "&7Variable reads: &f" + e.vars.reads() + "  &7writes: &f" + e.vars.writes()
                        + "  &7pending flush: &f" + e.vars.pending());
                // allRoots is only iterated, so its roots are counted one by one.
                int roots = 0; for (var r : e.vars.allRoots()) roots++;
                raw(s, "&7Variable roots in memory: &f" + roots);
                for (var b : e.vars.backends()) raw(s, " &8- &f" + b.id() + " &7(" + b.kind() + ")");
                raw(s, "&7SQL databases: &f" + (plugin.scripts.databaseNames().isEmpty() ? "none"
                        : String.join(", ", plugin.scripts.databaseNames())));
                // The second counter is the part of the database operations that ran on the main
                // thread.
                raw(s, "&7Database operations: &f" + e.profiler.dbOps.sum()
                        + "  &7on main thread: &f" + e.profiler.blockingDbOnMain.sum());
            }
            default -> say(s, "&cUnknown inspect target '" + a[1] + "'.");
        }
    }

    private void profile(CommandSender s, String[] a) {
        Engine e = engine();
        // Reset clears the stats of every loaded script, each of its triggers and functions, and
        // then the engine profiler.
        if (a.length > 1 && a[1].equalsIgnoreCase("reset")) {
            for (CompiledScript c : plugin.scripts.scripts()) {
                c.stats.reset();
                for (Trigger t : c.triggers()) t.stats().reset();
                for (Fn fn : c.functions) fn.stats.reset();
            }
            e.profiler.reset();
            say(s, "&aProfiling counters reset.");
            return;
        }
        // The profile is still printed after this notice.
        if (!e.settings.profiling) say(s, "&eProfiling is disabled (performance.profiling: false). Only run counts are recorded.");
        // Elapsed milliseconds are divided as integers, so 125,900 ms prints "125 s".
        long secs = (System.currentTimeMillis() - e.profiler.since) / 1000;
        say(s, "&bProfile &7(last " + secs + " s)");
        // A local record pairs a display label with its stats so that triggers and functions can
        // be sorted by total time.
        record Row(String name, Stats st) {}
        List<Row> rows = new ArrayList<>();
        for (CompiledScript c : plugin.scripts.scripts())
            for (Trigger t : c.triggers()) rows.add(new Row(c.name + " / " + t.label(), t.stats()));
        // y is compared before x, so the rows are sorted by total time in descending order.
        rows.sort((x, y) -> Double.compare(y.st.totalMillis(), x.st.totalMillis()));
        raw(s, "&7Slowest triggers (total time):");
        for (Row r : rows.stream().limit(8).toList())
            raw(s, " &f" + r.name + " &7" + f(r.st.totalMillis()) + " ms, " + r.st.runs.sum()
                    + " runs, avg " + f(r.st.avgMicros()) + " \u00b5s, max " + f(r.st.max.get() / 1000.0) + " \u00b5s");
        List<Row> fr = new ArrayList<>();
        // Only functions with a null nat and at least one run are ranked, and they are labelled by
        // qualified name.
        for (Fn fn : e.functions.all())
            if (fn.nat == null && fn.stats.runs.sum() > 0) fr.add(new Row(fn.qualified() + "()", fn.stats));
        fr.sort((x, y) -> Double.compare(y.st.totalMillis(), x.st.totalMillis()));
        if (!fr.isEmpty()) raw(s, "&7Most expensive functions:");
        for (Row r : fr.stream().limit(6).toList())
            raw(s, " &f" + r.name + " &7" + f(r.st.totalMillis()) + " ms, " + r.st.runs.sum()
                    + " calls, avg " + f(r.st.avgMicros()) + " \u00b5s");
        raw(s, "&7Busiest events:");
        int n = 0;
        // Prints the first eight entries in the map's iteration order. The counter is checked
        // before each print.
        for (var en : e.profiler.eventCounts().entrySet()) { if (n++ >= 8) break; raw(s, " &f" + en.getKey() + " &7" + en.getValue() + " fires"); }
        raw(s, "&7Runtime: &f" + e.tasks.count() + " repeating tasks, " + e.profiler.asyncTasks.sum()
                + " scheduled tasks, " + e.profiler.dbOps.sum() + " db/http ops ("
                + e.profiler.blockingDbOnMain.sum() + " on main thread), " + e.vars.pending() + " pending variable writes");
    }

    /** Parse-check a statement or an existing script and show its diagnostics. */
    private void parse(CommandSender s, String[] a) {
        // Without a statement or name there is nothing to parse.
        if (a.length < 2) { say(s, "&cUsage: /vextent parse <statement>   or   /vextent parse <script name>"); return; }
        List<String> lines;
        String name;
        boolean skript = false;
        Path file = null;
        // Only a single argument is looked up as a script. Several words are always parsed as a
        // statement.
        if (a.length == 2) {
            // Try to resolve as a script name first.
            String key = a[1].toLowerCase(Locale.ROOT).replace('\\', '/');
            // Tries the name as given, then with .vxt, then with .sk. The first regular file found
            // wins.
            for (String ext : List.of("", ".vxt", ".sk")) {
                Path p = plugin.scripts.directory().resolve(key + ext).normalize();
                // After normalize, the startsWith check keeps the lookup inside the scripts
                // directory; "../x" resolves outside it and is skipped. Skript mode applies when
                // .sk was appended or the given name already ended in .sk.
                if (p.startsWith(plugin.scripts.directory()) && Files.isRegularFile(p)) { file = p; skript = ext.equals(".sk") || p.toString().endsWith(".sk"); break; }
            }
        }
        if (file != null) {
            // The limit of -1 keeps trailing empty strings, so the line count matches the file,
            // including a final blank line.
            try { lines = Arrays.asList(Files.readString(file, StandardCharsets.UTF_8).split("\r?\n", -1)); }
            catch (IOException e) { say(s, "&cCould not read the file: " + e.getMessage()); return; }
            name = plugin.scripts.directory().relativize(file).toString().replace('\\', '/');
        } else {
            // The arguments are rejoined with spaces, then split on ";;" into separate lines. So
            // "/vextent parse a ;; b" gives "on load:", "    a", "    b".
            String code = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
            lines = new ArrayList<>();
            lines.add("on load:");
            for (String part : code.split(";;")) lines.add("    " + part.strip());
            name = "parse";
        }
        // A trailing .vxt or .sk is dropped from the name, so "shop/main.vxt" is parsed as
        // "shop/main".
        CompiledScript c = plugin.scripts.parseOnly(name.replaceAll("\\.(vxt|sk)$", ""), lines, skript);
        int errors = 0, warns = 0;
        for (Diagnostic d : c.diagnostics) {
            if (d.isError()) errors++; else warns++;
            // Each diagnostic is formatted with a null cause and sent line by line as plain text.
            for (String line : engine().format(d, null).split("\n")) s.sendMessage(Component.text(line));
        }
        // The source is dropped only after every diagnostic has been formatted.
        engine().dropSource(c.file);
        // The hint about 'on load:' and ';;' is added only when the input was a statement, not a
        // file.
        if (errors == 0) say(s, "&aParsed OK: " + c.events.size() + " events, " + c.commands.size() + " commands, "
                + c.timers.size() + " timers, " + c.functions.size() + " functions"
                + (warns > 0 ? " &e(" + warns + " warnings)" : "") + (file == null ? " &7(statement wrapped in 'on load:'; separate lines with ;;)" : ""));
        else say(s, "&c" + errors + " error" + (errors == 1 ? "" : "s") + " found.");
    }

    private void version(CommandSender s) {
        // The version string comes from the plugin's metadata.
        say(s, "&bVextent &f" + plugin.getPluginMeta().getVersion() + " &7by Example Studio");
        raw(s, "&7Extension API: &f1.0  &7Skript compatibility: " + (engine().settings.skriptCompat ? "&aon" : "&coff"));
        raw(s, "&7Server: &f" + Bukkit.getName() + " " + Bukkit.getMinecraftVersion()
                + "  &7Java: &f" + System.getProperty("java.version"));
        // The counts come straight from the engine's syntax registry and function table at call
        // time.
        raw(s, "&7Syntax: &f" + engine().registry.effects.all().size() + " effects, "
                + engine().registry.conditions.all().size() + " conditions, "
                + engine().registry.expressions.all().size() + " expressions, "
                + engine().registry.events.size() + " events, "
                + engine().functions.all().size() + " functions");
    }

    private void extensions(CommandSender s) {
        List<ExtensionManager.Info> l = plugin.extensions.list();
        say(s, "&b" + l.size() + " extension" + (l.size() == 1 ? "" : "s"));
        // Each extension prints its name, version, API version and provider.
        for (var i : l) raw(s, " &f" + i.name() + " &7" + i.version() + " (API " + i.apiVersion() + ", from " + i.provider() + ")");
    }

    /** The server root directory (two levels above the plugin's data folder). */
    private Path serverRoot() {
        // For a data folder /srv/mc/plugins/Vextent, the two parents lead to /srv/mc.
        return plugin.getDataFolder().toPath().toAbsolutePath().normalize().getParent().getParent();
    }

    /** /vextent convert <file.sk|dir> — converts into the plugin's data folder under converted/. */
    private void convert(CommandSender s, String[] a) {
        // Arguments are joined with spaces, so a path that contains spaces can be given without
        // quotes.
        if (a.length < 2) { say(s, "&cUsage: /vextent convert <path to .sk file or folder>   (relative to the server folder)"); return; }
        Path root = serverRoot();
        Path in = root.resolve(String.join(" ", Arrays.copyOfRange(a, 1, a.length))).normalize();
        // The path is normalized before the check, so a "../" that leaves the server folder is
        // rejected.
        if (!in.startsWith(root)) { say(s, "&cThe path must be inside the server folder."); return; }
        if (!Files.exists(in)) { say(s, "&cNot found: " + root.relativize(in)); return; }
        List<Path> files = new ArrayList<>();
        try {
            if (Files.isDirectory(in)) {
                // The walk stream is closed by try-with-resources. Files are matched on a
                // case-insensitive .sk suffix, sorted and capped at 300.
                try (var st = Files.walk(in)) {
                    st.filter(pp -> pp.toString().toLowerCase(Locale.ROOT).endsWith(".sk")).sorted().limit(300).forEach(files::add);
                }
            } else files.add(in);
        } catch (IOException e) { say(s, "&cCould not read: " + e.getMessage()); return; }
        if (files.isEmpty()) { say(s, "&cNo .sk files found."); return; }
        Path outDir = plugin.getDataFolder().toPath().resolve("converted");
        int clean = 0, warned = 0, failed = 0;
        // Each file is handled on its own. A read or write failure is counted, and the loop moves
        // on to the next file.
        for (Path f : files) {
            String base = f.getFileName().toString();
            // Removes the text from the last dot on, so "kits.sk" becomes "kits".
            base = base.substring(0, base.lastIndexOf('.'));
            List<String> lines;
            try { lines = Arrays.asList(Files.readString(f, StandardCharsets.UTF_8).split("\r?\n", -1)); }
            catch (IOException e) { say(s, "&cCould not read " + f.getFileName() + ": " + e.getMessage()); failed++; continue; }
            SkriptConverter.Result r = SkriptConverter.convert(engine(), base, lines);
            try {
                Files.createDirectories(outDir);
                Path out = outDir.resolve(base + ".vxt");
                // Files.write with default options creates the file or replaces an existing one at
                // converted/<base>.vxt.
                Files.write(out, r.lines(), StandardCharsets.UTF_8);
            } catch (IOException e) { say(s, "&cCould not write the result: " + e.getMessage()); failed++; continue; }
            // A result counts as clean or as needing review, never both.
            if (r.clean()) clean++; else warned++;
            say(s, (r.clean() ? "&a" : "&e") + "Converted &f" + f.getFileName() + " &7-> converted/" + base + ".vxt"
                    + (r.clean() ? "" : " &7(" + r.commentedOut() + " lines need manual work, "
                    + r.warnings().size() + " warnings" + (r.errors().isEmpty() ? "" : ", &c" + r.errors().size() + " errors remain&7") + ")"));
            int shown = 0;
            // At most five warnings are shown in chat. Every warning is still written to the log
            // below.
            for (Diagnostic d : r.warnings()) {
                if (shown++ >= 5) { raw(s, "  &7... see the file for the remaining notes"); break; }
                raw(s, "  &8line " + (d.pos() == null ? 0 : d.pos().line()) + ": &7" + d.message());
            }
            for (Diagnostic d : r.warnings()) engine().platform.log(Platform.Level.INFO,
                    "[convert] " + base + ".sk:" + (d.pos() == null ? 0 : d.pos().line()) + " " + d.message());
        }
        say(s, "&7Done: " + clean + " clean, " + warned + " need review" + (failed > 0 ? ", " + failed + " failed" : "")
                + ". Review the files in &fplugins/" + plugin.getName() + "/converted&7, then move them into &fscripts/&7.");
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String label, String[] a) {
        // Senders without the permission get no suggestions.
        if (!s.hasPermission("vextent.admin")) return List.of();
        // The last element is the argument being typed, and suggestions are prefix-matched against
        // it in lower case.
        String cur = a[a.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (a.length == 1) { for (String x : SUBS) if (x.startsWith(cur)) out.add(x); return out; }
        String sub = a[0].toLowerCase(Locale.ROOT);
        if (a.length == 2) {
            switch (sub) {
                case "reload", "parse" -> {
                    for (CompiledScript cs : plugin.scripts.scripts()) if (cs.name.startsWith(cur)) out.add(cs.name);
                    // Names of failing scripts are also offered, skipping any already added from
                    // the loaded scripts.
                    for (String n : plugin.scripts.failures().keySet()) if (n.startsWith(cur) && !out.contains(n)) out.add(n);
                }
                case "debug" -> { for (String x : List.of("on", "off")) if (x.startsWith(cur)) out.add(x); }
                case "inspect" -> { for (String x : List.of("script", "var", "functions", "events", "tasks", "storage", "webhooks")) if (x.startsWith(cur)) out.add(x); }
                case "profile" -> { if ("reset".startsWith(cur)) out.add("reset"); }
                case "errors" -> { if ("clear".startsWith(cur)) out.add("clear"); }
                case "convert" -> {
                    Path root = serverRoot();
                    // Searches plugins/ up to four levels deep for at most 40 .sk files and offers
                    // their server-relative paths with forward slashes. Exceptions are swallowed
                    // so that completion returns whatever was collected.
                    try (var st = Files.walk(root.resolve("plugins"), 4)) {
                        st.filter(pp -> pp.toString().toLowerCase(Locale.ROOT).endsWith(".sk")).limit(40)
                                .forEach(pp -> { String r = root.relativize(pp).toString().replace('\\', '/');
                                    if (r.toLowerCase(Locale.ROOT).startsWith(cur)) out.add(r); });
                    } catch (IOException | RuntimeException ignored) { }
                }
                default -> { }
            }
        } else if (a.length == 3 && sub.equals("inspect") && a[1].equalsIgnoreCase("script")) {
            // The third argument of "inspect script" completes loaded script names only.
            for (CompiledScript cs : plugin.scripts.scripts()) if (cs.name.startsWith(cur)) out.add(cs.name);
        }
        return out;
    }
}
