/*
 * Pushes a TryCursor that runs the body and, on a script error, switches to the handler and binds
 * the error slot.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;

public final class TryStmt extends Stmt {
    private final Stmt[] body, handler;
    private final int errSlot;
    public TryStmt(Stmt[] b, Stmt[] h, int slot) { body = b; handler = h; errSlot = slot; }
    @Override public void exec(Frame f) { f.push(new TryCursor(body, handler, errSlot)); }
}
