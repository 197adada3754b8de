/*
 * Tests whether a value is of a given type, and gives the opposite answer when negated.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.Collection;

public final class TypeCheck extends Expr {
    private final Expr e;
    private final Type type;
    private final boolean negate;

    public TypeCheck(Expr e, Type t, boolean negate) {
        this.e = e; this.type = t; this.negate = negate;
    }

    @Override public Object eval(Frame f) {
        Object v = e.eval(f);
        boolean r;
        // Null matches no type, so a negated check on null is true. INTEGER also accepts whole
        // floating values, so 3.0 passes and 3.5 fails, and LIST accepts ranges as well as
        // collections.
        if (v == null) r = false;
        else if (type == Types.NUMBER) r = v instanceof Number;
        else if (type == Types.INTEGER) r = v instanceof Number n && (Values.isIntegral(n) || n.doubleValue() == Math.rint(n.doubleValue()));
        else if (type == Types.LIST) r = v instanceof Collection || v instanceof Range;
        else r = type.accepts(v);
        return r != negate;
    }

    @Override public Type type() { return Types.BOOLEAN; }
}
