package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;

/** The change syntax: set / add / remove / delete / clear / reset a target. */
public final class ChangeStmt extends Stmt {
    private final ChangeMode mode;
    private final Assignable target;
    private final Expr value; // null for delete/clear/reset

    public ChangeStmt(ChangeMode m, Assignable t, Expr v) {
        mode = m;
        target = t;
        value = v;
    }

    @Override
    public void exec(Frame f) {
        // The value is evaluated before the target is touched. A missing value expression passes
        // null.
        target.change(f, mode, value == null ? null : value.eval(f));
    }
}
