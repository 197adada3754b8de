package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VextentCommandTest {

    @TempDir Path dir;

    static final String SHOP = """
            command /coins:
                trigger:
                    send "coins: %double(21)%"

            function double(n: integer) -> integer:
                return n * 2

            every 2 ticks:
                set {demo.ticks} to ({demo.ticks} otherwise 0) + 1
                set {demo.owner.name} to "Steve"

            on join:
                throw "boom on join"
            """;
    static final String BROKEN = "on join:\n    frobnicate the widget\n\nbogus section:\n    x\n";

    /**
     * broken never loads, so tests see one loaded script and one failing script.
     */
    private Harness start() { return new Harness(dir, null, "shop.vxt", SHOP, "broken.vxt", BROKEN); }

    private static void has(String out, String... parts) {
        // The message is built only when the assertion fails.
        for (String p : parts) assertTrue(out.contains(p), () -> "missing '" + p + "' in:\n" + out);
    }

    @Test
    void helpAndUnknownSubcommand() {
        try (Harness h = start()) {
            String help = h.console("vextent");
            has(help, "Vextent commands:", "/vextent reload [script]", "/vextent convert <file.sk|folder>", "/vextent version");
            assertEquals(help, h.console("vextent help"));
            has(h.console("vextent bogus"), "Unknown subcommand 'bogus'. Try /vextent help.");
        }
    }

    @Test
    void reloadAllAndOne() {
        try (Harness h = start()) {
            // shop is unchanged since startup and broken still fails; the failing script keeps its
            // previous version.
            has(h.console("vextent reload"), "0 loaded, 1 unchanged, 1 failed, 0 removed.", "keep their previous version");
            h.script("extra.vxt", "command /hi:\n    trigger:\n        send \"hi one\"\n");
            has(h.console("vextent reload"), "1 loaded, 1 unchanged, 1 failed, 0 removed.");
            h.script("extra.vxt", "command /hi:\n    trigger:\n        send \"hi two\"\n");
            has(h.console("vextent reload extra"), "Reloaded extra in ");
            h.script("extra.vxt", "command /hi:\n    trigger:\n        zzz\n");
            // The broken rewrite of extra counts as failed, yet /hi still answers "hi two" because
            // the last good version stays loaded.
            has(h.console("vextent reload"), "0 loaded, 1 unchanged, 2 failed, 0 removed.");
            has(h.console("hi"), "hi two");
            has(h.console("vextent reload extra"), "extra has 1 error. The previous version is still running.");
            has(h.console("vextent reload broken"), "broken has 2 errors. See /vextent errors");
            has(h.console("vextent reload nope"), "No script named 'nope'.");
            h.script("extra.vxt", "command /hi:\n    trigger:\n        send \"hi three\"\n");
            h.console("vextent reload");
            assertTrue(h.plugin.getDataFolder().toPath().resolve("scripts/extra.vxt").toFile().delete());
            // Deleting a loaded script's file counts it as removed on the next full reload.
            has(h.console("vextent reload"), "0 loaded, 1 unchanged, 1 failed, 1 removed.");
            h.script("extra.vxt", "command /hi:\n    trigger:\n        send \"hi four\"\n");
            h.console("vextent reload");
            assertTrue(h.plugin.getDataFolder().toPath().resolve("scripts/extra.vxt").toFile().delete());
            has(h.console("vextent reload extra"), "Unloaded extra (file deleted)");
        }
    }

    @Test
    void scriptsListsLoadedAndFailing() {
        try (Harness h = start()) {
            h.console("coins");
            has(h.console("vextent scripts"), "1 script loaded (1 failing)",
                    "✔ shop - 1 events, 1 commands, 1 timers, 1 functions, ", "✘ broken - 2 errors (not loaded)");
        }
    }

    @Test
    void scriptsCountTheirTriggersRuns() {
        try (Harness h = new Harness(dir, null, "demo.vxt", "command /dbl <n: integer>:\n    trigger:\n        send \"%n * 2%\"\n")) {
            h.console("dbl 4");
            h.console("dbl 5");
            // The two /dbl calls give 2 runs, and a profile reset sets that count back to 0.
            has(h.console("vextent scripts"), "demo - 0 events, 1 commands, 0 timers, 0 functions, 2 runs, ");
            h.console("vextent profile reset");
            has(h.console("vextent scripts"), "0 functions, 0 runs, 0.00 ms");
        }
    }

    @Test
    void errorsListReportClearAndMistakes() {
        try (Harness h = start()) {
            h.console("@join Steve");
            String list = h.console("vextent errors");
            // Parse errors are numbered first; the runtime error from the join handler becomes #3,
            // reported at shop:13.
            has(list, "#1 broken:2 Can't understand this statement", "#2 broken:4 Unknown top-level section",
                    "Runtime errors (newest first):", "#3 shop:13 [Runtime] boom on join");
            has(h.console("vextent errors 2"), "Line: 4", "4 | bogus section:");
            has(h.console("vextent errors 3"), "ERROR: boom on join", "13 |     throw \"boom on join\"");
            // Only three errors exist, so #4 is not found.
            has(h.console("vextent errors 4"), "No error #4.");
            has(h.console("vextent errors abc"), "Use a number from the list, or 'clear'.");
            has(h.console("vextent errors clear"), "Cleared the runtime error log.");
            list = h.console("vextent errors");
            assertFalse(list.contains("boom"), list);
            // Clearing removes only runtime errors; the parse error #2 stays listed.
            has(list, "#2 broken:4");
        }
    }

    @Test
    void debugTogglesAndSwitches() {
        try (Harness h = start()) {
            has(h.console("vextent debug"), "Debug mode is now ON.");
            // The command flips the engine's settings.debug field, and the on and off forms set it
            // directly.
            assertTrue(h.plugin.engine.settings.debug);
            has(h.console("vextent debug"), "Debug mode is now OFF.");
            has(h.console("vextent debug on"), "Debug mode is now ON.");
            has(h.console("vextent debug off"), "Debug mode is now OFF.");
            assertFalse(h.plugin.engine.settings.debug);
        }
    }

    @Test
    void inspectEachTarget() {
        try (Harness h = start()) {
            // Waits for the 2-tick timer to create demo.ticks before the variables are inspected.
            assertTrue(h.until(() -> h.plugin.engine.vars.node(new String[] {"demo", "ticks"}, false) != null));
            has(h.console("vextent inspect"), "Usage: /vextent inspect <script <name>|var <path>|");
            has(h.console("vextent inspect script shop"), "shop", "File: plugins/Vextent/scripts/shop.vxt",
                    "- command /coins (line 1)", "- every 2 ticks (line 8)", "- function double(n: integer) -> integer calls 0");
            has(h.console("vextent inspect script"), "Usage: /vextent inspect script <name>");
            has(h.console("vextent inspect script broken"), "No loaded script named 'broken'.");
            // demo has no value of its own but two children, listed in name order.
            has(h.console("vextent inspect var demo"), "demo = <no value>", "2 children: owner, ticks");
            has(h.console("vextent inspect var demo.owner.name"), "demo.owner.name = Steve (text)", "0 children");
            has(h.console("vextent inspect var nope.x"), "Not set: nope.x");
            has(h.console("vextent inspect functions"), "double(n: integer) -> integer (shop)", "built-in functions");
            has(h.console("vextent inspect events join"), "[player.join] values: player, join message");
            // The single repeating task is shop's 2-tick timer.
            has(h.console("vextent inspect tasks"), "1 repeating tasks", " shop");
            has(h.console("vextent inspect storage"), "Variable reads: ", "SQL databases: none");
            has(h.console("vextent inspect webhooks"), "Webhook server is off");
            has(h.console("vextent inspect bogus"), "Unknown inspect target 'bogus'.");
        }
    }

    @Test
    void profileListsAndResets() {
        try (Harness h = start()) {
            h.console("coins");
            h.console("@join Steve");
            // This follows one /coins run (one call of double) and one join fire.
            String p = h.console("vextent profile");
            has(p, "Slowest triggers (total time):", "shop / command /coins ", "Most expensive functions:",
                    "double() ", "1 calls", "Busiest events:", "player.join 1 fires", "Runtime: 1 repeating tasks");
            has(h.console("vextent profile reset"), "Profiling counters reset.");
            p = h.console("vextent profile");
            has(p, "shop / command /coins 0.00 ms, 0 runs");
            // After a reset, functions with no calls and events with no fires are left out.
            assertFalse(p.contains("Most expensive functions:") || p.contains("fires"), p);
        }
    }

    @Test
    void parseStatementsAndScripts() {
        try (Harness h = start()) {
            has(h.console("vextent parse"), "Usage: /vextent parse <statement>");
            has(h.console("vextent parse send \"a\";; send \"b\""), "Parsed OK: ", "statement wrapped in 'on load:'");
            has(h.console("vextent parse frobnicate;; wibble"), "2 |     frobnicate", "3 |     wibble", "2 errors found.");
            has(h.console("vextent parse shop"), "Parsed OK: 1 events, 1 commands, 1 timers, 1 functions");
            // A script can be named with or without the .vxt extension.
            has(h.console("vextent parse broken.vxt"), "File: plugins/Vextent/scripts/broken.vxt", "2 errors found.");
            h.script("odd.vxt", "on frobnicate widget:\n    stop\n");
            has(h.console("vextent parse odd"), "Unknown event 'frobnicate widget'", "Run /vextent inspect events to list");
        }
    }

    @Test
    void versionNamesPluginServerAndSyntax() {
        try (Harness h = start()) {
            has(h.console("vextent version"), "Vextent 1.0.0", "Server: StandIn 1.21.1",
                    "Syntax: " + h.plugin.engine.registry.effects.all().size() + " effects");
        }
    }

    @Test
    void convertFileFolderAndMistakes() throws Exception {
        try (Harness h = start()) {
            Files.createDirectories(dir.resolve("plugins/old"));
            Files.writeString(dir.resolve("plugins/old/legacy.sk"), "on join:\n    send \"Welcome %player%\"\n");
            // Converted files go to plugins/Vextent/converted, keeping the base name.
            has(h.console("vextent convert plugins/old/legacy.sk"), "Converted legacy.sk -> converted/legacy.vxt", "Done: 1 clean, 0 need review.");
            assertTrue(Files.readString(dir.resolve("plugins/Vextent/converted/legacy.vxt")).contains("on join:"));
            has(h.console("vextent convert plugins/old"), "Done: 1 clean");
            has(h.console("vextent convert"), "Usage: /vextent convert <path to .sk file or folder>");
            // Paths that leave the server folder are refused before any file is read.
            has(h.console("vextent convert ../etc"), "The path must be inside the server folder.");
            has(h.console("vextent convert plugins/none.sk"), "Not found: plugins/none.sk");
        }
    }

    @Test
    void extensionsNone() {
        try (Harness h = start()) {
            has(h.console("vextent extensions"), "0 extensions");
        }
    }

    @Test
    void refusedToPlayerWithoutOp() {
        try (Harness h = start()) {
            h.console("@join Alex");
            h.console("@as Alex vextent scripts");
            h.console("@as Alex vextent");
            // Splitting with limit -1 keeps empty trailing pieces, so two refusals give three
            // pieces and a count of 2.
            assertEquals(2, h.received("Alex").split("You don't have permission to use this.", -1).length - 1, h.received("Alex"));
            // A player without op gets no completions at all.
            assertEquals(List.of(), h.server.tabComplete(h.server.player("Alex"), "vextent "));
            h.console("@op Alex");
            h.console("@as Alex vextent scripts");
            has(h.received("Alex"), "1 script loaded");
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (Harness h = start()) {
            Files.createDirectories(dir.resolve("plugins/old"));
            Files.writeString(dir.resolve("plugins/old/legacy.sk"), "on load:\n");
            // The first argument offers the subcommands in this fixed order.
            assertEquals("help, reload, scripts, errors, debug, inspect, profile, parse, version, convert, extensions", tab(h, "vextent "));
            assertEquals("reload", tab(h, "vextent re"));
            // reload offers loaded and failing scripts, while inspect script offers only loaded
            // ones.
            assertEquals("shop, broken", tab(h, "vextent reload "));
            assertEquals("broken", tab(h, "vextent parse b"));
            assertEquals("shop", tab(h, "vextent inspect script "));
            assertEquals("script, var, functions, events, tasks, storage, webhooks", tab(h, "vextent inspect "));
            assertEquals("on, off", tab(h, "vextent debug "));
            assertEquals("reset", tab(h, "vextent profile "));
            assertEquals("clear", tab(h, "vextent errors "));
            // convert completes file paths relative to the server folder.
            assertEquals("plugins/old/legacy.sk", tab(h, "vextent convert plugins/o"));
        }
    }

    /** Types "@tab line" at the console and returns the completions the host printed. */
    private static String tab(Harness h, String line) {
        h.console("@tab " + line);
        List<String> out = h.server.output();
        // Scans from the newest output line, so completions printed by earlier @tab calls are
        // ignored; substring(6) drops the "[tab] " prefix.
        for (int i = out.size() - 1; i >= 0; i--) if (out.get(i).startsWith("[tab] ")) return out.get(i).substring(6);
        // Returns null when the host printed no completion line.
        return null;
    }
}
