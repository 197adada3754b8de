/*
 * Tests the conditions in order and pushes a BlockCursor for the body of the first one that is
 * true, or for the else body if none is. The body is then run from that cursor by the frame, not
 * inside exec.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;

/** Conditional with optional else-if branches and else body. */
public final class IfStmt extends Stmt {
    private final Expr[] conds;
    private final Stmt[][] bodies;
    private final Stmt[] otherwise;

    public IfStmt(Expr[] c, Stmt[][] b, Stmt[] e) {
        conds = c;
        bodies = b;
        otherwise = e;
    }

    @Override
    public void exec(Frame f) {
        for (int i = 0; i < conds.length; i++) {
            if (conds[i].evalBool(f)) {
                f.push(new BlockCursor(bodies[i]));
                return;
            }
        }
        if (otherwise != null) f.push(new BlockCursor(otherwise));
    }
}
