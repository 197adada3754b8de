/*
 * Runs a bound effect by passing the frame and the unevaluated slot expressions to its handler.
 * Effects limited to the main thread are refused when the frame is async.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.EffectDef;

/** A bound, parsed effect call. */
public final class EffectStmt extends Stmt {
    private final EffectDef def;
    private final Expr[] slots;

    public EffectStmt(EffectDef d, Expr[] s) {
        def = d;
        slots = s;
    }

    @Override
    public void exec(Frame f) {
        // The check comes before the handler runs, so none of the effect executes off the main
        // thread.
        if (def.mainOnly && f.async)
            throw VextentException.thread("'" + def.name + "' must run on the main server thread but this code runs asynchronously.",
                    "Wrap the call in a 'sync:' block to hop back to the main thread.");
        def.handler.run(f, slots);
    }
}
