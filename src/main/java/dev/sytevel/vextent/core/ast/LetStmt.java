/*
 * Evaluates the value and copies it so that collections aren't shared, then stores it with
 * LocalVar.set; with no value it stores null.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;

/** Explicit declaration assign. */
public final class LetStmt extends Stmt {
    private final LocalVar var;
    private final Expr value;

    public LetStmt(LocalVar v, Expr e) {
        var = v;
        value = e;
    }

    @Override
    public void exec(Frame f) {
        var.set(f, value == null ? null : Changes.copy(value.eval(f)));
    }
}
