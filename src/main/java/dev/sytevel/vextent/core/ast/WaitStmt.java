/*
 * Pauses the running frame: the time expression is coerced to a timespan, and its tick count is
 * passed to the engine's suspend call.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Types;

public final class WaitStmt extends Stmt {
    private final Expr time;
    public WaitStmt(Expr time) { this.time = time; }

    @Override public void exec(Frame f) {
        Timespan t = (Timespan) Conv.coerce(Types.TIMESPAN, false, time.eval(f), time);
        // A null coercion result suspends for zero ticks.
        long ticks = t == null ? 0 : t.ticks();
        f.engine.suspend(f, ticks);
    }
}
