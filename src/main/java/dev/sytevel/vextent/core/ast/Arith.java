package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Values;

/** Binary numeric operation. Picks a Long path when both operands are whole and the result fits. */
public final class Arith extends Expr {
    private final char op;
    private final Expr a, b;

    public Arith(char op, Expr a, Expr b) {
        this.op = op;
        this.a = a;
        this.b = b;
    }

    @Override
    public Object eval(Frame f) {
        // Both operands are evaluated, a before b, even when the fast path is then skipped.
        Object x = a.eval(f), y = b.eval(f);
        // fast integer path; falls through to Values.arith on overflow
        if (x instanceof Long p && y instanceof Long q) {
            switch (op) {
                case '+': {
                    long r = p + q;
                    // Addition overflows only when both operands differ in sign from the result.
                    // For example, Long.MAX_VALUE + 1 wraps negative.
                    if (((p ^ r) & (q ^ r)) >= 0) return r;
                    break;
                }
                case '-': {
                    long r = p - q;
                    // Subtraction overflows only when p and q differ in sign and r's sign differs
                    // from p.
                    if (((p ^ q) & (p ^ r)) >= 0) return r;
                    break;
                }
                default:
                    break;
            }
        }
        return Values.arith(op, x, y);
    }

    @Override public boolean foldable() { return a.isConstant() && b.isConstant(); }
}
