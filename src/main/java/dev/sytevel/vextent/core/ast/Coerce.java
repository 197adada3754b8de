/*
 * Wraps an inner expression so that its value is converted by Conv.coerce to the given type, or to
 * a list of it when plural. Position and source are copied from the inner expression, and changes
 * to the coerced target go to the inner expression.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

/** {@code as <type>} coercion. */
public final class Coerce extends Expr {
    public final Expr inner;
    private final Type type;
    private final boolean plural;

    public Coerce(Expr inner, Type t, boolean plural) {
        this.inner = inner;
        this.type = t;
        this.plural = plural;
        this.pos = inner.pos;
        this.source = inner.source;
    }

    @Override
    public Object eval(Frame f) {
        return Conv.coerce(type, plural, inner.eval(f), inner);
    }

    @Override
    public Type type() {
        // A plural coercion reports LIST whatever the element type.
        return plural ? Types.LIST : type;
    }

    @Override
    public Assignable assignable() {
        // pass-through so a coerced target still writes back to the inner expression
        return inner.assignable();
    }
}
