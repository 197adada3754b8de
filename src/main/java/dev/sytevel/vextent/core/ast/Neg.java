/*
 * Negates the operand's value through Values.negate, and reports itself foldable whenever the
 * operand is constant.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Values;

public final class Neg extends Expr {
    private final Expr a;
    public Neg(Expr a) { this.a = a; }
    @Override public Object eval(Frame f) { return Values.negate(a.eval(f)); }
    @Override public boolean foldable() { return a.isConstant(); }
}
