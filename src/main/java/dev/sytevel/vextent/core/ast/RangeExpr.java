/*
 * Coerces both bounds to integers and builds a Range from them; for example, 1 and 5 give Range(1,
 * 5). If either bound coerces to null, the result is an empty list instead of a Range.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.Collections;

public final class RangeExpr extends Expr {
    private final Expr a, b;
    public RangeExpr(Expr a, Expr b) { this.a = a; this.b = b; }
    @Override public Object eval(Frame f) {
        Object x = Conv.coerce(Types.INTEGER, false, a.eval(f), a);
        Object y = Conv.coerce(Types.INTEGER, false, b.eval(f), b);
        return (x != null && y != null) ? new Range((Long) x, (Long) y) : Collections.emptyList();
    }
    @Override public Type type() { return Types.LIST; }
}
