/*
 * Shared runtime for every running script, holding settings, variables, the syntax registry, the
 * profiler, databases, tasks and webhooks, and driving frames through the run loop. fire starts a
 * frame with a per-thread nesting check and a fresh deadline, then hands it to Machine.exec.
 * suspend, spawn and runAsyncFunction schedule work through the platform, each taking one slot of
 * the origin's task counter and releasing it when the scheduled runnable starts. Errors that
 * escape the run loop go through report into the error log and, when the log says so, the platform
 * log. dbOp enforces a per-second database operation limit.
 */
package dev.sytevel.vextent.core.run;

import dev.sytevel.vextent.core.error.Diagnostic;
import dev.sytevel.vextent.core.error.ErrorFormatter;
import dev.sytevel.vextent.core.error.ErrorLog;
import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.ext.WebhookServer;
import dev.sytevel.vextent.core.func.Fn;
import dev.sytevel.vextent.core.func.FunctionTable;
import dev.sytevel.vextent.core.script.Binder;
import dev.sytevel.vextent.core.script.WebhookSpec;
import dev.sytevel.vextent.core.storage.JdbcBackend;
import dev.sytevel.vextent.core.syntax.CoreSyntax;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.vars.VarStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Shared runtime: services every running script uses, plus the error log and the execution entry points. */
public final class Engine {

    public final Platform platform;
    public final Settings settings = new Settings();
    public final VarStore vars = new VarStore();
    public final Registry registry = new Registry();
    /**
     * Same table object the registry owns; this works only because registry is declared, and so
     * initialised, above this field.
     */
    public final FunctionTable functions = registry.functions;
    public final Profiler profiler = new Profiler();
    public volatile ErrorLog errors;
    public volatile ClassLoader bridgeLoader;
    public volatile Binder binder;

    public final Map<String, JdbcBackend> databases = new ConcurrentHashMap<>();
    public final TaskRegistry tasks = new TaskRegistry();
    public final Map<String, WebhookSpec> webhooks = new ConcurrentHashMap<>();
    public volatile WebhookServer webhookServer;
    /**
     * Source lines keyed by file name, looked up by format so diagnostics can show the offending
     * line.
     */
    private final Map<String, List<String>> sources = new ConcurrentHashMap<>();
    /**
     * One-element array per thread, so fire can raise and lower its nesting count in place; it
     * counts fire calls currently open on this thread.
     */
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * Epoch second that dbCount belongs to; dbCount counts the operations started within that
     * second.
     */
    private final AtomicLong dbWindow = new AtomicLong();
    private final AtomicInteger dbCount = new AtomicInteger();

    public Engine(Platform p) {
        this.platform = p;
        // The log size is read once here, so a later change to errorLogSize does not resize this
        // log.
        this.errors = new ErrorLog(settings.errorLogSize);
        vars.onProblem((m, t) -> platform.log(Platform.Level.WARN, "[Vextent] " + m));
        // Core syntax is registered once, when the engine is built.
        CoreSyntax.register(registry);
    }

    // --- sources ----------------------------------------------------------------------------------------------

    public void setSource(String file, List<String> lines) { sources.put(file, lines); }

    public void dropSource(String file) { sources.remove(file); }

    public List<String> source(String file) { return sources.get(file); }

    /**
     * Passing this::source lets the formatter fetch lines of any file registered through
     * setSource.
     */
    public String format(Diagnostic d, Throwable cause) {
        return ErrorFormatter.format(d, this::source, settings.debug, cause);
    }

    // --- error handling ---------------------------------------------------------------------------------------

    /** Logs a structured diagnostic for an error raised on this origin. */
    public void report(VextentException e, Origin origin) {
        Diagnostic d = Diagnostic.of(e);
        // The wrapped Java cause if there is one; otherwise, in debug mode, the exception itself
        // so its stack trace is printed; otherwise no cause.
        Throwable cause = e.getCause() != null ? e.getCause() : (settings.debug ? e : null);
        // record decides whether this diagnostic should be printed; a null origin is logged with
        // no script name.
        boolean show = errors.record(d, origin == null ? null : origin.scriptName(), cause);
        if (show) {
            platform.log(Platform.Level.ERROR, format(d, cause));
        }
    }

    // --- running ----------------------------------------------------------------------------------------------

    public void fire(Frame f) {
        int[] d = depth.get();
        if (d[0] >= settings.maxEventDepth) {
            report(VextentException.limit("Events nested more than " + settings.maxEventDepth + " levels deep",
                    "A script triggers an event that triggers the same script again. Add a guard condition, "
                            + "or raise security.max-event-depth.").at(f.origin == null ? null : new Pos(
                    f.origin.scriptName(), 0, 0)), f.origin);
            return;
        }
        // The finally block lowers the count again, so an escaping error cannot leave the depth
        // raised.
        d[0]++;
        long t0 = System.nanoTime();
        // Absolute nanoTime deadline that Frame.step compares against: at 5000 ms it is t0 +
        // 5_000_000_000; a setting of 0 yields 0, meaning no limit.
        f.deadline = settings.maxExecutionMillis > 0 ? t0 + settings.maxExecutionMillis * 1_000_000L : 0;
        try {
            Machine.exec(f);
        } catch (VextentException e) {
            // Only VextentException is caught here; Machine.exec wraps other runtime exceptions
            // into one before they escape.
            f.origin.stats().errors.increment();
            report(e, f.origin);
        } finally {
            d[0]--;
            long el = System.nanoTime() - t0;
            Stats s = f.origin.stats();
            // With profiling, record counts the run, adds its time and updates the maximum;
            // without it only the run is counted. If the frame suspends, only the time up to the
            // wait is measured here.
            if (settings.profiling) s.record(el); else s.runs.increment();
            slowCheck(f, el);
        }
    }

    /** Timing warning: only bother about work that just ran on the server's main thread, at most every 30 s. */
    private void slowCheck(Frame f, long nanos) {
        // Integer division truncates, so 49.9 ms counts as 49 ms.
        long ms = nanos / 1_000_000L;
        if (settings.slowWarningMillis > 0 && ms >= settings.slowWarningMillis
                && !f.async && platform.isMainThread()) {
            var s = f.origin.stats();
            long now = System.currentTimeMillis();
            // At most one warning per origin every 30 s; lastSlowWarn starts at 0, so the first
            // slow run always warns.
            if (now - s.lastSlowWarn > 30_000) {
                s.lastSlowWarn = now;
                platform.log(Platform.Level.WARN, "[Vextent] " + f.origin.scriptName()
                        + " / " + f.origin.label() + " took " + ms + " ms on the main thread. "
                        + "Consider moving heavy work to 'async:' or spreading it across ticks.");
            }
        }
    }

    /**
     * Continues a resumed or spawned frame; a frame whose origin is no longer active is dropped
     * without running. No nesting depth is counted and no new run is recorded here.
     */
    private void continueRun(Frame f) {
        if (!f.origin.isActive()) return;
        long t0 = System.nanoTime();
        // Each resumed slice gets its own deadline, so the execution limit applies per slice, not
        // to the whole chain.
        f.deadline = settings.maxExecutionMillis > 0 ? t0 + settings.maxExecutionMillis * 1_000_000L : 0;
        try {
            Machine.exec(f);
        } catch (VextentException e) {
            f.origin.stats().errors.increment();
            report(e, f.origin);
        } finally {
            long el = System.nanoTime() - t0;
            // addNanos adds time to the origin without counting another run.
            if (settings.profiling) f.origin.stats().addNanos(el);
            slowCheck(f, el);
        }
    }

    /** Pauses the frame and resumes it after the given number of ticks. The thread is free while waiting. */
    public void suspend(Frame f, long ticks) {
        // Rejected before a task slot is taken, so this error leaves the counter unchanged.
        if (f.inFunction) {
            throw VextentException.runtime("'wait' cannot be used inside a function",
                    "Functions run to completion. Use 'after <time>:' to schedule work, "
                            + "or call the function from a trigger that can wait.");
        }
        Origin o = f.origin;
        // Increment first, then check, and undo on failure: with a limit of 2000, the 2001st
        // request raises the counter to 2001, puts it back to 2000 and throws.
        if (o.tasks().incrementAndGet() > settings.maxTasksPerScript) {
            o.tasks().decrementAndGet();
            throw VextentException.limit("Script has more than " + settings.maxTasksPerScript + " pending tasks",
                    "Something schedules waits or tasks in a loop. Raise security.max-tasks-per-script "
                            + "if this is intended.");
        }
        // Machine.exec checks this flag after each statement and returns with the cursor stack
        // intact.
        f.suspended = true;
        profiler.asyncTasks.increment();
        // Negative tick counts are clamped to 0; the callback frees the slot and clears the flag
        // before running the frame again.
        platform.runLater(Math.max(0, ticks), f.async, () -> {
            o.tasks().decrementAndGet();
            f.suspended = false;
            continueRun(f);
        });
    }

    /** Continues a suspended frame from where it stopped. */
    public void resume(Frame f) {
        // Unlike the callback in suspend, this touches no task counter.
        f.suspended = false;
        continueRun(f);
    }

    /** Runs an already forked child frame later, on the main thread or async depending on the frame. */
    public void spawn(Frame child, long ticks) {
        Origin o = child.origin;
        if (o.tasks().incrementAndGet() > settings.maxTasksPerScript) {
            o.tasks().decrementAndGet();
            throw VextentException.limit("Script has more than " + settings.maxTasksPerScript + " pending tasks",
                    "Something schedules tasks in a loop. Raise security.max-tasks-per-script if this is intended.");
        }
        profiler.asyncTasks.increment();
        Runnable r = () -> {
            o.tasks().decrementAndGet();
            continueRun(child);
        };
        // Zero or negative ticks run at the platform's next opportunity on the frame's kind of
        // thread; positive ticks are delayed.
        if (ticks <= 0) {
            if (child.async) platform.runAsync(r); else platform.runMain(r);
        } else {
            platform.runLater(ticks, child.async, r);
        }
    }

    /** Runs an {@code async} function off the main thread in a fresh frame. */
    public void runAsyncFunction(Fn fn, Object[] args, Frame caller) {
        // The task is charged to the function's own origin when it has one, otherwise to the
        // caller's.
        Origin o = fn.origin != null ? fn.origin : caller.origin;
        if (o.tasks().incrementAndGet() > settings.maxTasksPerScript) {
            o.tasks().decrementAndGet();
            throw VextentException.limit("Script has more than " + settings.maxTasksPerScript + " pending tasks",
                    "Something starts async functions in a loop.");
        }
        profiler.asyncTasks.increment();
        platform.runAsync(() -> {
            o.tasks().decrementAndGet();
            // A fresh frame with one local slot rather than a fork of the caller; errors here are
            // reported but neither counted in stats nor timed.
            Frame f = new Frame(this, o, 1);
            f.async = true;
            f.deadline = settings.maxExecutionMillis > 0 ? System.nanoTime() + settings.maxExecutionMillis * 1_000_000L : 0;
            try {
                fn.invoke(f, args);
            } catch (VextentException e) {
                report(e, o);
            }
        });
    }

    public void dbOp() {
        profiler.dbOps.increment();
        // A limit of 0 or less disables the check, but the operation is still counted in the
        // profiler.
        if (settings.maxDbOpsPerSecond <= 0) return;
        // Window is the current epoch second: calls at 12.2 s and 12.7 s share window 12.
        long now = System.currentTimeMillis() / 1000;
        long w = dbWindow.get();
        // Only the thread whose compareAndSet wins resets the count, so a new second triggers one
        // reset.
        if (w != now && dbWindow.compareAndSet(w, now)) dbCount.set(0);
        // With a limit of 2000, the 2001st operation in one second throws; the count stays raised,
        // so later operations in that second throw too.
        if (dbCount.incrementAndGet() > settings.maxDbOpsPerSecond) {
            throw VextentException.limit("More than " + settings.maxDbOpsPerSecond + " database operations in one second",
                    "Batch your queries, or raise security.max-db-ops-per-second.");
        }
        // Operations that passed the limit while on the main thread are also counted as blocking
        // the main thread.
        if (platform.isMainThread()) profiler.blockingDbOnMain.increment();
    }
}
