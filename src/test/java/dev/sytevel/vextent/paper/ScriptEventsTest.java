/*
 * Drives script files through a test harness and checks how event triggers, timers, the minute
 * clock, load and unload hooks and runtime errors behave, judged by what players and the console
 * receive. Each test writes scripts into a fresh temporary folder and opens a Harness on them. It
 * then issues console lines, some of them @join, @chat, @as or @quit forms naming a player, ticks
 * the server and asserts on the collected output. Work that completes after a console line returns
 * is awaited with until rather than read at once.
 */
package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.sytevel.vextent.core.script.ScriptManager;
import net.kyori.adventure.text.Component;

/** Events, timers, load/unload and errors of scripts on the running stand-in server. */
class ScriptEventsTest {

    /**
     * JUnit supplies a new directory for each test; script files end up under
     * plugins/Vextent/scripts inside it, as the delete calls below show.
     */
    @TempDir Path dir;

    /**
     * Counts non-overlapping occurrences of part in all. Quoting makes regex characters literal,
     * and the -1 limit keeps trailing empty pieces so a match at the very end still counts: "a x
     * a" split on "a" gives three pieces, so the count is two.
     */
    private static int count(String all, String part) {
        return all.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * All lines the server has recorded, joined with newlines so contains and count can search
     * across them.
     */
    private String out(Harness h) { return String.join("\n", h.server.output()); }

    /**
     * Checks that triggers see event values, that the join message can be replaced, and that chat
     * priorities work. The lowest trigger cancels chat, the normal trigger is then skipped, and
     * the high trigger marked even if cancelled still runs and sees the cancelled state.
     */
    @Test
    void eventsReachTriggersWithValuesPrioritiesAndCancelledSkipped() {
        String s = """
                on join:
                    set join message to "&e%player% arrived"
                    send "Welcome %event-player%"
                on quit:
                    broadcast "bye %player%"
                on chat with priority lowest:
                    if message contains "bad":
                        cancel event
                        sync:
                            send "&cNo swearing" to player
                on chat:
                    log "normal saw %message%"
                on chat with priority high even if cancelled:
                    log "high saw %message% %event is cancelled%"
                """;
        try (Harness h = new Harness(dir, null, "ev.vxt", s)) {
            h.console("@join Steve");
            assertTrue(h.received("Steve").contains("Welcome Steve"));
            assertTrue(h.received("Steve").contains("Steve arrived"));
            assertFalse(h.received("Steve").contains("joined the game"));
            h.console("@chat Steve hello there");
            // The high trigger's log is polled for; the trailing false is %event is cancelled% for
            // a message no trigger cancelled.
            assertTrue(h.until(() -> out(h).contains("high saw hello there false")), out(h));
            assertTrue(out(h).contains("normal saw hello there"));
            assertTrue(h.received("Steve").contains("<Steve> hello there"));
            // "bad" matches the lowest trigger, so the warning sent from its sync block is polled
            // for, and the chat line itself must never reach Steve.
            h.console("@chat Steve bad word");
            assertTrue(h.until(() -> h.received("Steve").contains("No swearing")), h.received("Steve"));
            assertTrue(out(h).contains("high saw bad word true"), out(h));
            assertFalse(out(h).contains("normal saw bad word"));
            assertFalse(h.received("Steve").contains("<Steve> bad word"));
            // An event fired through callEvent reaches the trigger once, also after a changed reload.
            h.script("ev.vxt", s + "\n");
            h.console("vextent reload");
            h.server.getPluginManager().callEvent(new PlayerJoinEvent(h.server.player("Steve"), Component.text("x")));
            assertEquals(2, count(h.received("Steve"), "Welcome Steve"), h.received("Steve"));
            h.console("@join Alex");
            h.console("@quit Alex");
            // Steve is still online, so Alex's quit broadcast reaches him.
            assertTrue(h.received("Steve").contains("bye Alex"));
        }
    }

    /**
     * Checks sync and async repeating timers, the task listing and the daily and cron clock
     * triggers. It also checks that deleting the script stops its timers, so a counter they fed
     * stops changing.
     */
    @Test
    void timersRunListStopAndClockFiresDailyAndCron() throws Exception {
        // Stay clear of a minute change while the test runs.
        if (LocalTime.now().getSecond() >= 50) Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
        String s = """
                every 2 ticks:
                    add 1 to {-ticks}
                every 3 ticks async:
                    add 1 to {-async}
                every day at HH:MM:
                    log "daily fired"
                cron "* * * * *":
                    log "cron fired"
                cron "0 0 1 1 *":
                    log "new year"
                command /count:
                    trigger:
                        send "t=%{-ticks}% a=%{-async}%"
                """.replace("HH:MM", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
        try (Harness h = new Harness(dir, null, "timers.vxt", s)) {
            h.server.tick(20);
            // (?s) lets . span lines; both counters must be positive, proving the 2-tick sync and
            // 3-tick async timers each ran at least once.
            assertTrue(h.until(() -> h.console("count").matches("(?s).*t=([1-9]\\d*) a=[1-9].*")));
            String tasks = h.console("vextent inspect tasks");
            assertTrue(tasks.contains("2 repeating tasks") && tasks.contains("timers"), tasks);
            // The minute clock started by ScriptManager.start(): pretend the last checked minute was the one before.
            Field last = ScriptManager.class.getDeclaredField("lastMinute");
            last.setAccessible(true);
            // The value is minutes since the epoch minus one, so the following ticks are expected
            // to find one new minute and fire each matching clock trigger once, while "0 0 1 1 *"
            // (midnight on 1 January) stays silent.
            last.setLong(h.plugin.scripts, System.currentTimeMillis() / 60_000L - 1);
            h.server.tick(21);
            assertEquals(1, count(out(h), "cron fired"), out(h));
            assertEquals(1, count(out(h), "daily fired"), out(h));
            assertFalse(out(h).contains("new year"));
            Files.delete(dir.resolve("plugins/Vextent/scripts/timers.vxt"));
            h.console("vextent reload");
            // With the file deleted, the reload unloads the script and none of its repeating tasks
            // remain.
            assertTrue(h.console("vextent inspect tasks").contains("0 repeating tasks"));
            // A separate script reads {-ticks}; identical output before and after 10 ticks shows
            // nothing still increments it.
            h.script("spy.vxt", "command /count:\n    trigger:\n        send \"t=%{-ticks}%\"\n");
            h.console("vextent reload");
            String before = h.console("count");
            h.server.tick(10);
            assertEquals(before, h.console("count"));
        }
    }

    /**
     * Checks the variable default, on load, on unload and their order across a reload and a
     * delete.
     */
    @Test
    void loadUnloadAndVariableDefaults() throws Exception {
        String s = """
                variable {visits} = 5
                on load:
                    add 1 to {visits}
                    log "loaded visits=%{visits}%"
                on unload:
                    log "unloaded"
                """;
        try (Harness h = new Harness(dir, null, "life.vxt", s)) {
            // The default 5 plus the on load increment gives 6.
            assertTrue(out(h).contains("loaded visits=6"), out(h));
            h.script("life.vxt", s + "# changed\n");
            h.console("vextent reload");
            String o = out(h);
            // A reload reaching 7 means the default did not reset the stored 6. The contains check
            // guards against indexOf returning -1 for a missing "unloaded".
            assertTrue(o.indexOf("unloaded") < o.indexOf("loaded visits=7") && o.contains("unloaded"), o);
            Files.delete(dir.resolve("plugins/Vextent/scripts/life.vxt"));
            h.console("vextent reload");
            // One "unloaded" from the changed reload and one from deleting the file.
            assertEquals(2, count(out(h), "unloaded"));
        }
    }

    /**
     * Checks that try/catch exposes the message and category, and that an uncaught throw stops the
     * trigger and is reported with file and line. It also checks that a broken edit leaves the
     * loaded version running until the file is restored.
     */
    @Test
    void errorsCaughtThrownReportedAndBrokenReloadKeepsOldVersion() {
        String s = """
                command /safe:
                    trigger:
                        try:
                            throw "boom"
                        catch {_e}:
                            send "caught %{_e}.message% (%{_e}.category%)"
                        send "after"
                command /crash:
                    trigger:
                        send "before"
                        throw "kaboom"
                        send "never"
                """;
        try (Harness h = new Harness(dir, null, "err.vxt", s)) {
            String safe = h.console("safe");
            assertTrue(safe.contains("caught boom (runtime)") && safe.contains("after"), safe);
            String crash = h.console("crash");
            assertTrue(crash.contains("before") && !crash.contains("never"), crash);
            assertTrue(out(h).contains("File: plugins/Vextent/scripts/err.vxt") && out(h).contains("Line: 11"), out(h));
            String errors = h.console("vextent errors");
            assertTrue(errors.contains("err:11") && errors.contains("kaboom"), errors);
            // A broken edit keeps the working version running.
            h.script("err.vxt", s + "command /x\n    nonsense here\n");
            assertTrue(h.console("vextent reload").contains("1 failed"));
            assertTrue(out(h).contains("err has errors. The previously loaded version stays active."));
            assertTrue(h.console("safe").contains("caught boom"));
            assertTrue(h.console("vextent errors").contains("Load errors:"));
            // Putting the file back to the running version clears the stale load error.
            h.script("err.vxt", s);
            h.console("vextent reload");
            assertFalse(h.console("vextent errors").contains("Load errors:"));
        }
    }
}
