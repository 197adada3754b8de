package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;

/** A bare expression written as a statement. */
public final class ExprStmt extends Stmt {
    private final Expr e;

    public ExprStmt(Expr e) {
        this.e = e;
    }

    @Override
    public void exec(Frame f) {
        // The result is discarded. The expression runs only for its side effects.
        e.eval(f);
    }
}
