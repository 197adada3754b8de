/*
 * Runs scripts through the harness to check functions, waits and scheduled blocks, configured
 * security limits, custom and bridged events, and queries about plug-ins and services. Each
 * Harness takes config text or null, then pairs of file name and script text. The test acts as
 * player Steve and reads what he received, the console output or the vextent errors listing.
 * Output that arrives after a command returns, from async functions, delayed blocks or timers, is
 * polled for with until.
 */
package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Functions, waits and tasks, security limits, custom and bridged events, plug-in interop. */
class ScriptRuntimeTest {

    @TempDir Path dir;

    /**
     * Every recorded server line in one newline-joined string.
     */
    private static String out(Harness h) { return String.join("\n", h.server.output()); }


    /**
     * Checks default and named arguments, rest parameters, conversion to the declared return type,
     * recursion and overloads chosen by argument types. It also covers an async function and
     * namespaced functions reached by alias, bare name and full name.
     */
    @Test
    void functionsWithDefaultsRestReturnTypesAsyncAndNamespaces() {
        String funcs = """
                function price(item: text, amount: integer = 1) -> number:
                    return amount * 10
                function greet(p: player, greeting: text?):
                    send "%greeting otherwise "Hello"%, %p%!" to p
                function total(nums: number...) -> number:
                    return sum(nums)
                function whole(x: number) -> integer:
                    return x
                function fact(n: integer) -> integer:
                    if n <= 1:
                        return 1
                    return n * fact(n - 1)
                function pick(a: text, b: number) -> text:
                    return "tn"
                function pick(a: number, b: text) -> text:
                    return "nt"
                async function slow(p: player):
                    set {-fn.async} to "%typeOf(p)%"
                    sync:
                        send "async done" to p
                command /ftest:
                    trigger:
                        send "%price("stone", 3)% %price(item: "dirt")% %total(1, 2, 3)% %whole(4.0)% %fact(5)%"
                        add [a: 1] to {_m}
                        add [b: 2] to {_m}
                        send "named %pick(b: 1, a: "x")%, average %average([2, {_none}, 4])%, %typeOf({_m})% %{_m}.b% %typeOf(6 / 3)%"
                        greet(player)
                        greet(player, "Hi")
                        slow(player)
                """;
        // viaLocal calls helper without a prefix, relying on resolution inside its own namespace.
        String econ = "namespace econ\nfunction helper() -> text:\n    return \"inner\"\n"
                + "function balance(p: player) -> number:\n    return 42\nfunction viaLocal() -> text:\n    return helper()\n";
        // The shop script imports econ as e and calls econ functions three ways; all must resolve,
        // giving "42 42 inner".
        String shop = "import econ as e\ncommand /bal:\n    trigger:\n        send \"%e.balance(player)% %balance(player)% %econ.viaLocal()%\"\n";
        try (Harness h = new Harness(dir, null, "funcs.vxt", funcs, "econ.vxt", econ, "shop.vxt", shop)) {
            h.console("@join Steve");
            h.console("@as Steve ftest");
            // slow's sync block sends last, so waiting for "async done" waits for all of /ftest's
            // output.
            assertTrue(h.until(() -> h.received("Steve").contains("async done")), h.received("Steve"));
            String got = h.received("Steve");
            // price("stone", 3) is 3 * 10 = 30, price(item: "dirt") falls back to amount 1 for 10,
            // total(1, 2, 3) is 6, whole(4.0) comes back as integer 4, and fact(5) is 5 * 4 * 3 *
            // 2 * 1 = 120.
            assertTrue(got.contains("30 10 6 4 120"), got);
            // With a given a text and b a number, the first pick overload answers tn. The average
            // is 3, so the unset element is not counted: (2 + 4) / 2. The two one-entry maps end
            // up as one map whose b is 2, and 6 / 3 reports as integer.
            assertTrue(got.contains("named tn, average 3, map 2 integer"), got);
            // Without a greeting, "otherwise" falls back to Hello.
            assertTrue(got.contains("Hello, Steve!") && got.contains("Hi, Steve!"), got);
            h.console("@as Steve bal");
            assertTrue(h.received("Steve").contains("42 42 inner"), h.received("Steve"));
            // Stripping the no-errors line must leave nothing, so no script or call produced an
            // error.
            assertEquals("", h.console("vextent errors").replace("[Vextent] No errors.", ""));
        }
    }

    /**
     * Checks the load warnings for an unknown function and for an empty import. It also checks
     * runtime reports for an unknown function, the recursion limit and taking a value from an
     * async function, and that a function containing a wait fails to load.
     */
    @Test
    void functionErrorsAreWarnedAndReported() {
        String s = """
                import nobody
                function price(n: integer) -> integer:
                    return n
                function forever(n: integer):
                    forever(n + 1)
                async function slow():
                    log "x"
                command /bad:
                    trigger:
                        send "%pricee(1)%"
                command /rec:
                    trigger:
                        forever(1)
                command /val:
                    trigger:
                        set {_x} to slow()
                """;
        // Recursion is capped at 5, so forever, which always calls itself, hits the limit after
        // five calls.
        try (Harness h = new Harness(dir, "security:\n  max-recursion-depth: 5\n", "f.vxt", s)) {
            String load = out(h);
            // pricee is one letter away from price, so the load warning suggests it.
            assertTrue(load.contains("Function 'pricee' is not defined") && load.contains("Did you mean 'price'?"), load);
            assertTrue(load.contains("Imported namespace 'nobody' has no functions"), load);
            h.console("@join Steve");
            h.console("@as Steve bad");
            h.console("@as Steve rec");
            h.console("@as Steve val");
            String errs = h.console("vextent errors");
            assertTrue(errs.contains("f:10 [Unknown name] Unknown function 'pricee'"), errs);
            assertTrue(errs.contains("[Limit] Function recursion deeper than 5 calls in forever()"), errs);
            assertTrue(errs.contains("Async function slow() cannot return a value"), errs);
            // A plain function that waits makes the new file fail, so the reload reports 1 failed.
            h.script("w.vxt", "function w():\n    wait 1 second\n");
            assertTrue(h.console("vextent reload").contains("1 failed"));
        }
    }

    /**
     * Checks that wait pauses the trigger and keeps its locals, and that an after block runs later
     * without holding up the lines after it. It also checks values passed across async and sync
     * blocks, and named repeating tasks cancelled from inside or by id.
     */
    @Test
    void waitsAfterAsyncAndNamedRepeatingTasks() {
        String s = """
                command /w:
                    trigger:
                        set {_a} to "x"
                        send "before"
                        wait 10 ticks
                        send "waited %{_a}%"
                        after 10 ticks:
                            send "after %{_a}%"
                        set {_a} to "changed"
                        send "continued"
                        async:
                            set {-t.async} to "yes"
                            sync:
                                send "synced %{-t.async}%"
                command /rep:
                    trigger:
                        set {-n} to 0
                        repeat every 2 ticks as "counter":
                            add 1 to {-n}
                            send "tick %{-n}%"
                            if {-n} >= 3:
                                cancel the current task
                command /endless:
                    trigger:
                        repeat every 2 ticks as "endless":
                            send "endless"
                        set {-id} to last task id
                command /stop:
                    trigger:
                        cancel task {-id}
                """;
        try (Harness h = new Harness(dir, null, "t.vxt", s)) {
            h.console("@join Steve");
            h.console("@as Steve w");
            // The command returns before its 10-tick wait ends, so "waited" cannot be there yet.
            assertFalse(h.received("Steve").contains("waited"));
            // The after block prints x although {_a} becomes "changed" right after it is
            // scheduled, so it keeps the value it saw when scheduled.
            assertTrue(h.until(() -> h.received("Steve").contains("after x")), h.received("Steve"));
            String got = h.received("Steve");
            assertTrue(got.indexOf("before") < got.indexOf("waited x") && got.indexOf("waited x") < got.indexOf("continued"), got);
            assertTrue(got.contains("synced yes"), got);
            h.console("@as Steve rep");
            assertTrue(h.until(() -> h.received("Steve").contains("tick 3")));
            h.server.tick(10);
            // The counter cancels itself at 3; ten more ticks, five further 2-tick periods, bring
            // no tick 4.
            assertFalse(h.received("Steve").contains("tick 4"));
            h.console("@as Steve endless");
            // /endless keeps its task id in {-id}, and /stop cancels by that id, leaving no
            // repeating task.
            assertTrue(h.console("vextent inspect tasks").contains("as endless"));
            h.console("@as Steve stop");
            assertTrue(h.console("vextent inspect tasks").contains("0 repeating tasks"));
        }
    }

    /**
     * Checks that the configured loop and pending-task limits are reported as errors with script
     * and line, and can be caught with category limit.
     */
    @Test
    void securityLimitsAreReportedAsErrors() {
        String s = """
                command /loop:
                    trigger:
                        loop 100 times:
                            set {_x} to loop-value
                command /caught:
                    trigger:
                        try:
                            while true:
                                set {_x} to 1
                        catch {_e}:
                            send "caught %{_e}.category%"
                command /many:
                    trigger:
                        loop 3 times:
                            after 100 seconds:
                                log "never"
                every 2 ticks async:
                    broadcast "timer ran"
                """;
        // Iterations are capped at 50 and pending tasks at 2. loop 100 times and while true
        // overrun the first, and three 100-second after blocks overrun the second on the third.
        try (Harness h = new Harness(dir, "performance:\n  async: false\nsecurity:\n  max-loop-iterations: 50\n  max-tasks-per-script: 2\n", "l.vxt", s)) {
            h.console("@join Steve");
            h.console("@as Steve loop");
            h.console("@as Steve caught");
            h.console("@as Steve many");
            assertTrue(h.received("Steve").contains("caught limit"), h.received("Steve"));
            String errs = h.console("vextent errors");
            assertTrue(errs.contains("l:4 [Limit] Loop exceeded 50 iterations"), errs);
            // l:15 is the after line inside loop 3 times; l:4 is the set inside loop 100 times.
            assertTrue(errs.contains("l:15 [Limit] Script has more than 2 pending tasks"), errs);
            // The async timer's broadcast still arrives with performance async set to false.
            assertTrue(h.until(() -> h.received("Steve").contains("timer ran")), out(h));
        }
    }

    /**
     * Checks custom events with a data map, that an event is delivered only to its own name, and
     * that a trigger on a Java event class registers only once the bridge is enabled and allows
     * that class.
     */
    @Test
    void customEventsAndBridgedEventClasses() throws Exception {
        String s = """
                on custom event "reward":
                    broadcast "%data.player% earned %data.amount% (%name%)"
                on custom event "other":
                    broadcast "wrong event"
                command /reward <amount: integer>:
                    trigger:
                        trigger event "reward" with data [player: sender's name, amount: amount]
                on event "org.bukkit.event.player.PlayerQuitEvent":
                    log "bridged quit"
                """;
        try (Harness h = new Harness(dir, null, "ce.vxt", s)) {
            // With the bridge off, only the class-based trigger fails; the custom event triggers
            // still load.
            assertTrue(out(h).contains("ce: failed to register a trigger: The Java bridge is disabled"), out(h));
            h.console("@join Steve");
            h.console("@as Steve reward 5");
            // data.player and data.amount come from the fired map, and %name% is the event name,
            // reward.
            assertTrue(h.received("Steve").contains("Steve earned 5 (reward)"));
            assertFalse(h.received("Steve").contains("wrong event"));
            h.console("@quit Steve");
            assertFalse(out(h).contains("bridged quit"));
            // The new config turns the bridge on and allows PlayerQuitEvent alone; after the
            // reloads the quit trigger logs under its script prefix.
            Files.writeString(h.plugin.getDataFolder().toPath().resolve("config.yml"), "security:\n  java-bridge:\n    enabled: true\n    allow: [org.bukkit.event.player.PlayerQuitEvent]\n");
            h.console("vextent reload");
            h.console("vextent reload ce");
            h.console("@join Steve");
            h.console("@quit Steve");
            assertTrue(out(h).contains("[ce] bridged quit"), out(h));
        }
    }

    /**
     * Checks plug-in enabled and missing conditions, a plug-in's version, and a service reached
     * through the bridge. A service whose class is not allowed is reported as an error.
     */
    @Test
    void pluginInteropConditionsVersionsAndServices() {
        String s = """
                command /interop:
                    trigger:
                        if plugin "Vextent" is enabled:
                            send "on %version of plugin "Vextent"%"
                        if plugin "Nope" is missing:
                            send "nope missing"
                        set {_v} to service "dev.sytevel.vextent.paper.VextentService"
                        send "api %java call "apiVersion" on {_v}%"
                        set {_w} to service "org.bukkit.Server"
                """;
        String cfg = "security:\n  java-bridge:\n    enabled: true\n    allow: [dev.sytevel.vextent.paper.VextentService]\n";
        try (Harness h = new Harness(dir, cfg, "i.vxt", s)) {
            h.console("@join Steve");
            h.console("@as Steve interop");
            String got = h.received("Steve");
            // The script's version must equal the version in the plug-in's own metadata.
            assertTrue(got.contains("on " + h.plugin.getPluginMeta().getVersion()), got);
            assertTrue(got.contains("nope missing") && got.contains("api 1.0"), got);
            // Only VextentService is allowed, so asking for org.bukkit.Server is refused and
            // listed.
            assertTrue(h.console("vextent errors").contains("'org.bukkit.Server' is not on the Java bridge allow list"));
        }
    }
}
