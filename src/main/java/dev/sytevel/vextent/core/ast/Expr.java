/*
 * Base class for expression nodes. Subclasses implement eval, and the defaults are: type is ANY,
 * isConstant and foldable are false, and assignable returns the node itself only if it implements
 * Assignable.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

/** A parsed expression: evaluates against the execution frame. */
public abstract class Expr {
    public Pos pos;
    public String source;

    public abstract Object eval(Frame f);

    public Type type() {
        return Types.ANY;
    }

    public boolean isConstant() {
        return false;
    }

    public boolean foldable() {
        return false;
    }

    /** Non-null when this expression can be the target of a change. */
    public Assignable assignable() {
        return this instanceof Assignable a ? a : null;
    }

    /**
     * Sets the fields in place and returns this, so the call can be chained onto a newly built
     * node.
     */
    public Expr at(Pos p, String src) {
        this.pos = p;
        this.source = src;
        return this;
    }

    /**
     * Null counts as false and a Boolean is unboxed. Anything else throws a type error, which
     * quotes the source text when it is known.
     */
    public boolean evalBool(Frame f) {
        Object o = eval(f);
        if (o == null) return false;
        if (o instanceof Boolean b) return b;
        throw VextentException.type("Expected a boolean condition but received " + Types.describe(o) + ".",
                source != null ? source + " is not a true/false value." : null);
    }
}
