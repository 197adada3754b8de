/*
 * Runs a while loop as a cursor pushed onto the frame rather than by recursion. exec only pushes
 * the cursor, and the frame then pulls body statements one at a time through next. The condition
 * is checked each time the body runs out, and each pass is counted against the engine's loop
 * limit.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Cursor;
import dev.sytevel.vextent.core.run.Frame;

public final class WhileStmt extends Stmt {
    private final Expr cond;
    private final Stmt[] body;
    public WhileStmt(Expr cond, Stmt[] body) { this.cond = cond; this.body = body; }

    @Override public void exec(Frame f) {
        f.push(new WhileCursor(cond, body));
    }

    static final class WhileCursor extends Cursor {
        private final Expr cond;
        private final Stmt[] body;
        private int idx;
        private long count;

        /**
         * idx starts at body.length, so the first next call checks the condition before any body
         * statement runs.
         */
        WhileCursor(Expr cond, Stmt[] body) { this.cond = cond; this.body = body; this.idx = body.length; }

        @Override public boolean isLoop() { return true; }
        @Override public void rewindToEnd() { idx = body.length; }

        @Override public Stmt next(Frame f) {
            if (idx < body.length) return body[idx++];
            if (!cond.evalBool(f)) return null;
            // count counts passes into the body, so a limit of 1000 allows 1000 passes and the
            // 1001st true check throws.
            if (++count > f.engine.settings.maxLoopIterations) {
                throw VextentException.limit(
                        "'while' loop exceeded " + f.engine.settings.maxLoopIterations + " iterations",
                        "Check that the loop condition can become false, or raise security.max-loop-iterations.");
            }
            // f.step() runs once every 64 passes.
            if ((count & 63) == 0) f.step();
            idx = 0;
            return body[idx++];
        }
    }
}
