/*
 * Stores the returned value, or null when there is none, as the frame's result, then stops the
 * frame.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;

public final class ReturnStmt extends Stmt {
    private final Expr value;
    public ReturnStmt(Expr v) { this.value = v; }
    @Override public void exec(Frame f) {
        f.result = value == null ? null : value.eval(f);
        f.stop();
    }
}
