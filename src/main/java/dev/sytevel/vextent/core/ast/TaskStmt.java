/*
 * Runs a block off the main thread, on the main thread, or after a delay by forking the frame and
 * passing the fork to engine.spawn with a delay in ticks.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Types;

public final class TaskStmt extends Stmt {
    public enum Kind { ASYNC, SYNC, AFTER }
    private final Kind kind;
    private final Expr delay;
    private final Stmt[] body;
    public TaskStmt(Kind k, Expr delay, Stmt[] body) {
        this.kind = k; this.delay = delay; this.body = body;
    }
    @Override public void exec(Frame f) {
        if (kind == Kind.ASYNC) {
            // An async fork is made only from a non-async frame with async enabled; otherwise the
            // body runs inline in the current frame.
            if (!f.async && f.engine.settings.asyncEnabled) f.engine.spawn(f.fork(body, true), 0L);
            else f.push(new BlockCursor(body));           // fallback: run inline
            return;
        }
        if (kind == Kind.SYNC) {
            // When the frame is already off async, the body runs inline; otherwise a non-async
            // fork is spawned.
            if (!f.async) { f.push(new BlockCursor(body)); return; }
            f.engine.spawn(f.fork(body, false), 0L);
            return;
        }
        // after <duration>
        Object o = Conv.coerce(Types.TIMESPAN, false, delay.eval(f), delay);
        // A null duration means zero ticks, and the fork keeps the current frame's async flag.
        long ticks = o == null ? 0 : ((Timespan) o).ticks();
        f.engine.spawn(f.fork(body, f.async), ticks);
    }
}
