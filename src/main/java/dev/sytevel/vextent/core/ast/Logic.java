/*
 * Evaluates AND, OR and NOT using evalBool, so operands must be booleans or null (which counts as
 * false), and the result is a Boolean.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

/** Short-circuit boolean operators. */
public final class Logic extends Expr {
    public enum Op {AND, OR, NOT}

    private final Op op;
    private final Expr a;
    private final Expr b;

    public Logic(Op op, Expr a, Expr b) {
        this.op = op;
        this.a = a;
        this.b = b;
    }

    @Override
    public Object eval(Frame f) {
        switch (op) {
            case AND:
                // Java's && and || skip b once a settles the result, so errors in b appear only
                // when b is evaluated.
                return a.evalBool(f) && b.evalBool(f);
            case OR:
                return a.evalBool(f) || b.evalBool(f);
            default:
                return !a.evalBool(f);
        }
    }

    @Override
    public Type type() {
        return Types.BOOLEAN;
    }

    @Override
    public boolean foldable() {
        // NOT has no second operand, so b is null and only a needs to be constant.
        return a.isConstant() && (b == null || b.isConstant());
    }
}
