/*
 * Holds a fixed value and returns it from every eval. It marks itself constant, which lets Arith
 * and Logic report themselves as foldable.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

/** A constant value. */
public final class Literal extends Expr {
    public final Object value;

    public Literal(Object v) {
        value = v;
    }

    @Override
    public Object eval(Frame f) {
        return value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public Type type() {
        // A null literal reports ANY because it has no value to take a type from.
        return value == null ? Types.ANY : Types.of(value);
    }
}
