/*
 * Maps each kind to the matching frame call, stop, breakLoop or continueLoop; the statement does
 * nothing else.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;

/** stop / break / continue. */
public final class FlowStmt extends Stmt {
    public enum Kind {STOP, BREAK, CONTINUE}

    private final Kind kind;

    public FlowStmt(Kind k) {
        kind = k;
    }

    @Override
    public void exec(Frame f) {
        switch (kind) {
            case STOP -> f.stop();
            case BREAK -> f.breakLoop();
            case CONTINUE -> f.continueLoop();
            default -> {}
        }
    }
}
