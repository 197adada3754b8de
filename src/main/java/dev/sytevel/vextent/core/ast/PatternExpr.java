/*
 * Runs a registered expression: reading calls the definition's handler with the slot expressions,
 * and changing calls its changer. If the definition is main-thread-only and the frame is async,
 * both paths throw a thread error that suggests a sync block.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.ExprDef;
import dev.sytevel.vextent.core.value.Type;

/** A registered expression together with its slot expressions. */
public final class PatternExpr extends Expr implements Assignable {
    public final ExprDef def;
    public final Expr[] slots;

    public PatternExpr(ExprDef d, Expr[] s) { def = d; slots = s; }

    @Override public Object eval(Frame f) {
        if (def.mainOnly && f.async) {
            throw VextentException.thread("'" + def.name + "' must run on the main server thread but this code runs asynchronously.",
                "Wrap the code in a 'sync:' block to hop back to the main thread.");
        }
        return def.handler.get(f, slots);
    }

    @Override public Type type() { return def.type; }
    /**
     * Only a definition with a changer can be assigned to; any other returns null.
     */
    @Override public Assignable assignable() { return def.changer != null ? this : null; }

    @Override public void change(Frame f, ChangeMode mode, Object value) {
        // The changer check comes first, so an unchangeable expression reports that error even on
        // an async frame.
        if (def.changer == null) throw VextentException.runtime("'" + def.name + "' cannot be changed.", null);
        if (def.mainOnly && f.async) {
            throw VextentException.thread("'" + def.name + "' must be changed on the main server thread.",
                "Wrap the code in a 'sync:' block.");
        }
        def.changer.change(f, slots, mode, value);
    }
}
