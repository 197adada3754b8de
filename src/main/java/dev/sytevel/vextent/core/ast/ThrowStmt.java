/*
 * Evaluates the message, converts it with Values.toText, and throws a runtime VextentException
 * carrying that text.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Values;

public final class ThrowStmt extends Stmt {
    private final Expr msg;
    public ThrowStmt(Expr m) { this.msg = m; }
    @Override public void exec(Frame f) {
        throw VextentException.runtime(Values.toText(msg.eval(f)));
    }
}
