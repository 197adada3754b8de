/*
 * Registers effects, expressions, conditions and sections for logging, task control, event
 * cancellation, webhook responses, persistent variables, repeating timers and SQL access. Each
 * lambda reaches the engine through the frame (f.engine) and reads per-run state from it: origin,
 * event, extra and taskId. Larger bodies live in private helpers: path normalises variable names
 * for the variable store, repeat schedules a platform timer and registers it with the engine's
 * task list, and sql runs a prepared statement on a named JdbcBackend while holding its lock.
 * Failures are reported by throwing VextentException with a message and usually a hint.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.ast.Changes;
import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.run.Origin;
import dev.sytevel.vextent.core.run.Platform;
import dev.sytevel.vextent.core.run.Task;
import dev.sytevel.vextent.core.script.EventTrigger;
import dev.sytevel.vextent.core.script.WebhookExchange;
import dev.sytevel.vextent.core.storage.JdbcBackend;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;
import dev.sytevel.vextent.core.vars.VarNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Effect and section patterns. */
final class CoreEffects {

    private CoreEffects() {}

    /**
     * A null result becomes empty text rather than an error.
     */
    private static String text(Frame f, Expr e) {
        Object o = e.eval(f);
        return o == null ? "" : Values.toText(o);
    }

    /**
     * Every message is prefixed with the script name in brackets, e.g. "[shop] bought".
     */
    private static void log(Frame f, Platform.Level l, String m) {
        f.engine.platform.log(l, "[" + f.origin.scriptName() + "] " + m);
    }

    static void register(Registry r) {
        // Platform
        r.effect("log %text%", false, (f, s) -> log(f, Platform.Level.INFO, text(f, s[0])));
        r.effect("log warning %text%", false, (f, s) -> log(f, Platform.Level.WARN, text(f, s[0])));
        r.effect("log error %text%", false, (f, s) -> log(f, Platform.Level.ERROR, text(f, s[0])));
        // Does nothing unless debug is on in settings; the reported line is 0 when the frame has
        // no current statement or that statement has no position.
        r.effect("debug %object%", false, (f, s) -> {
            if (!f.engine.settings.debug) return;
            Object o = s[0].eval(f);
            log(f, Platform.Level.INFO, "debug: " + Values.toText(o) + " (" + Types.describe(o) + ") at line " + (f.current != null && f.current.pos != null ? f.current.pos.line() : 0));
        });
        r.effect("save variables", false, (f, s) -> {
            Engine e = f.engine;
            // The flush is handed to the async runner only when called on the main thread with
            // async enabled; in every other case it runs right away on the calling thread.
            if (e.platform.isMainThread() && e.settings.asyncEnabled) e.platform.runAsync(e.vars::flushAll);
            else e.vars.flushAll();
        });
        // Tasks
        r.effect("cancel task %number%", false, (f, s) -> {
            Object o = s[0].eval(f);
            if (o == null) return;
            // The id is cut to a long before the task list cancels it; a null id is ignored.
            f.engine.tasks.cancel(((Number) o).longValue());
        });
        r.effect("cancel (this|the current) task", false, (f, s) -> {
            // taskId is positive only in frames that repeat has given an id, so outside those this
            // does nothing.
            if (f.taskId > 0) f.engine.tasks.cancel(f.taskId);
        });
        // Cancels every task the task list holds under this script's name.
        r.effect("cancel all tasks", false, (f, s) -> f.engine.tasks.cancelScript(f.origin.scriptName()));
        // Event control. Cancelling fails on events that cannot be cancelled.
        r.effect("cancel [the] event", false, (f, s) -> setCancelled(f, true));
        r.effect("uncancel [the] event", false, (f, s) -> setCancelled(f, false));
        // Outside an event trigger, or when the event definition has no isCancelled test, the
        // condition is false rather than an error.
        r.condition("[the] event is cancelled", (f, s) ->
                f.origin instanceof EventTrigger t && t.def.isCancelled != null && f.event != null && t.def.isCancelled.test(f.event));
        // Webhooks
        r.effect("respond with status %integer% [and [body] %object%]", false, (f, s) ->
                respond(f, s[0].eval(f), s[1] == null ? null : s[1].eval(f)));
        // The short form always answers with status 200; in the long form an omitted body leaves
        // s[1] null, so the body is null.
        r.effect("respond with %object%", false, (f, s) -> respond(f, 200L, s[0].eval(f)));
        // Persistent storage
        r.effect("create variable %text% [with value %object%]", false, (f, s) -> {
            // The value is copied with Changes.copy before storage; an omitted value, or one that
            // evaluates to null, stores TRUE so the variable still exists.
            String[] p = path(text(f, s[0]));
            Object v = s[1] == null ? null : Changes.copy(s[1].eval(f));
            f.engine.vars.set(p, v == null ? Boolean.TRUE : v);
        });
        r.effect("delete variable %text%", false, (f, s) -> f.engine.vars.delete(path(text(f, s[0]))));
        r.expr("variable %text%", Types.ANY, (f, s) -> f.engine.vars.get(path(text(f, s[0]))));
        r.expr("variable names under %text%", Types.LIST, (f, s) -> {
            // A path with no node yields an empty list rather than null.
            VarNode n = f.engine.vars.node(path(text(f, s[0])), false);
            return n == null ? new ArrayList<Object>() : new ArrayList<Object>(n.childKeys());
        });
        // A variable exists exactly when the store returns a non-null value for its path.
        r.condition("variable %text% exists", (f, s) -> f.engine.vars.get(path(text(f, s[0]))) != null);
        r.expr("last task id", Types.INTEGER, (f, s) -> f.engine.tasks.last);
        // Gives null outside a task instead of 0.
        r.expr("this task id", Types.INTEGER, (f, s) -> f.taskId > 0 ? f.taskId : null);
        // Time
        r.section("repeat every %timespan% [as %text%]", (f, s, body) -> repeat(f, s, body, false));
        r.section("repeat async every %timespan% [as %text%]", (f, s, body) -> repeat(f, s, body, true));
        // SQL
        r.effect("sql update %text% in %text% [with %objects%]", false, (f, s) -> {
            Object[] rows = new Object[1];
            sql(f, s[0], s[1], s[2], false, rows);
        });
        // sql returns nothing, so query results come back through the one-element out array.
        r.expr("sql query %text% in %text% [with %objects%]", Types.LIST, (f, s) -> {
            Object[] out = new Object[1];
            sql(f, s[0], s[1], s[2], true, out);
            return out[0];
        });
    }

    /**
     * Needs an EventTrigger origin with a live event and an event definition that reports itself
     * cancellable; the change itself is passed to the definition's setCancelled consumer.
     */
    private static void setCancelled(Frame f, boolean v) {
        if (!(f.origin instanceof EventTrigger t) || f.event == null) {
            throw VextentException.runtime("'cancel event' only works inside an 'on <event>:' block.");
        }
        if (!t.def.cancellable()) {
            throw VextentException.runtime("This event cannot be cancelled.",
                    "Only events that Minecraft lets plugins cancel (breaking a block, chat, damage...) support this.");
        }
        t.def.setCancelled.accept(f.event, v);
    }

    /** Parses a variable path, supporting both {@code a.b.c} and {@code a::b::c}. */
    private static String[] path(String name) {
        // Example: " Players::Steve.Coins " becomes "players.steve.coins" and then ["players",
        // "steve", "coins"]. The -1 limit keeps trailing empty parts, so "a." yields ["a", ""] and
        // is rejected below instead of silently becoming "a".
        String[] p = name.strip().toLowerCase(Locale.ROOT).replace("::", ".").split("\\.", -1);
        if (p.length > 16) throw VextentException.runtime("Variable name has more than 16 levels.");
        for (String x : p) {
            if (x.isEmpty()) throw VextentException.runtime("Invalid variable name '" + name + "'.",
                    "Use names like players.steve.coins or players::steve::coins.");
        }
        // A leading underscore marks a local name, which this by-name path does not accept.
        if (p[0].startsWith("_")) {
            throw VextentException.runtime("Local variables cannot be created by name.",
                    "Use {_name} directly, or create a global such as 'stats.kills'.");
        }
        return p;
    }

    /**
     * Requires the frame's extra to be a WebhookExchange. A non-numeric status becomes 200, codes
     * outside 100 to 599 inclusive are rejected, and a later respond in the same run overwrites
     * status and body.
     */
    private static void respond(Frame f, Object status, Object body) {
        if (!(f.extra instanceof WebhookExchange x)) {
            throw VextentException.runtime("'respond' only works inside a webhook block.");
        }
        long c = status instanceof Number n ? n.longValue() : 200;
        if (c < 100 || c > 599) throw VextentException.runtime("Invalid HTTP status " + c + ".", "Use a code between 100 and 599.");
        x.status = (int) c;
        x.responseBody = body;
        x.responded = true;
    }

    // --- repeating tasks -------------------------------------------------------------

    private static void repeat(Frame f, Expr[] s, Stmt[] body, boolean async) {
        // Checks the time span, downgrades async if disabled, reserves a slot in the script's task
        // counter, then starts a platform timer whose first run and period are both the span in
        // ticks.
        Engine e = f.engine;
        Object t = s[0].eval(f);
        if (!(t instanceof Timespan ts)) {
            throw VextentException.type("'repeat every' needs a time span such as '5 seconds'.",
                    "Example: repeat every 5 seconds:");
        }
        if (async && !e.settings.asyncEnabled) async = false;
        // The period is at least 1 tick, so a span of zero ticks repeats every tick.
        long period = Math.max(1, ts.ticks());
        Origin o = f.origin;
        // The counter is raised before the check and lowered again on failure, so a refused task
        // leaves it unchanged: with a maximum of 10, the 11th call sees 11 > 10, drops back to 10
        // and throws.
        if (o.tasks().incrementAndGet() > e.settings.maxTasksPerScript) {
            o.tasks().decrementAndGet();
            throw VextentException.limit("Script has more than " + e.settings.maxTasksPerScript + " pending tasks",
                    "Cancel repeating tasks you no longer need, or raise security.max-tasks-per-script.");
        }
        String name = s[1] == null ? null : text(f, s[1]);
        boolean isAsync = async;
        // The template is forked once when scheduling; each run forks a new frame from it instead
        // of reusing one.
        Frame template = f.fork(body, isAsync);
        // The id is only known after runTimer has returned and the task has been registered, so
        // the timer body reads it through this holder.
        AtomicLong id = new AtomicLong();
        Task handle = e.platform.runTimer(period, period, isAsync, () -> {
            // Once the script's origin is no longer active, the timer cancels itself by id and
            // skips the body.
            if (!o.isActive()) { e.tasks.cancel(id.get()); return; }
            Frame c = template.fork(body, isAsync);
            c.taskId = id.get();
            e.fire(c);
        });
        // Setting f.taskId lets the scheduling frame read the new id, e.g. through "this task id".
        id.set(e.tasks.register(name, o.scriptName(), handle, o.tasks()));
        f.taskId = id.get();
    }

    // --- SQL -------------------------------------------------------------------------

    private static void sql(Frame f, Expr sqlE, Expr dbE, Expr paramsE, boolean query, Object[] out) {
        // Database names are matched in lowercase; for an unknown name the hint either explains
        // how to declare one or lists the declared names.
        Engine e = f.engine;
        String sql = text(f, sqlE);
        String dbName = text(f, dbE).toLowerCase(Locale.ROOT);
        JdbcBackend db = e.databases.get(dbName);
        if (db == null) {
            throw new VextentException(ErrorCategory.STORAGE,
                    "Unknown SQL database '" + dbName + "'", null,
                    e.databases.isEmpty()
                            ? "Declare one at the top of a script with: database \"" + dbName + "\": and type: sqlite/mysql/mariadb"
                            : "Available: " + String.join(", ", e.databases.keySet()),
                    null);
        }
        // Parameters bind in list order to the 1-based placeholders of the statement.
        List<Object> params = paramsE == null ? List.of() : Values.list(paramsE.eval(f));
        e.dbOp();
        // Holding the backend's lock keeps statements from different threads from interleaving on
        // its shared connection.
        synchronized (db.lock()) {
            try (PreparedStatement ps = db.connection().prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    Object p = params.get(i);
                    // Null binds as SQL NULL, numbers, booleans and strings are passed as they
                    // are, and any other value is bound as its text.
                    if (p == null) ps.setNull(i + 1, java.sql.Types.NULL);
                    else if (p instanceof Number || p instanceof Boolean || p instanceof String) ps.setObject(i + 1, p);
                    else ps.setString(i + 1, Values.toText(p));
                }
                // Updates return without setting out[0].
                if (!query) { ps.executeUpdate(); return; }
                List<Object> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int cols = md.getColumnCount();
                    while (rs.next()) {
                        // The check runs before each row is added, so exactly maxCollectionSize
                        // rows succeed and one more throws.
                        if (rows.size() >= e.settings.maxCollectionSize) {
                            throw VextentException.limit("Query returned more than " + e.settings.maxCollectionSize + " rows",
                                    "Add a LIMIT clause or raise security.max-collection-size.");
                        }
                        Map<Object, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= cols; c++) {
                            Object v = rs.getObject(c);
                            // Column values are narrowed to the script's value types: Integer
                            // becomes Long, Float becomes Double, and any other non-number,
                            // non-text, non-boolean value (a timestamp, for instance) becomes its
                            // toString text.
                            if (v instanceof Integer i) v = i.longValue();
                            else if (v instanceof Float x) v = x.doubleValue();
                            else if (v != null && !(v instanceof Number) && !(v instanceof String) && !(v instanceof Boolean)) v = v.toString();
                            // Keys are lowercased column labels kept in column order; two columns
                            // with the same label leave only the later value.
                            row.put(md.getColumnLabel(c).toLowerCase(Locale.ROOT), v);
                        }
                        rows.add(row);
                    }
                }
                out[0] = rows;
            } catch (SQLException ex) {
                // Driver errors are rethrown as STORAGE errors carrying the driver's message.
                throw new VextentException(ErrorCategory.STORAGE,
                        "SQL error: " + ex.getMessage(), null,
                        "Check the statement and the table/column names.", null);
            }
        }
    }
}
