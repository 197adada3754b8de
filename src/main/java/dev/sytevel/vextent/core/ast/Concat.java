/*
 * Evaluates the parts from left to right and appends each result's text to one StringBuilder, so
 * the expression yields a string and reports TEXT as its type.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

/** Joins the text of all parts into one string. */
public final class Concat extends Expr {
    private final Expr[] parts;

    public Concat(Expr[] p) {
        parts = p;
    }

    @Override
    public Object eval(Frame f) {
        StringBuilder sb = new StringBuilder();
        for (Expr e : parts) {
            Object o = e.eval(f);
            // Strings skip the Values.toText conversion.
            sb.append(o instanceof String s ? s : Values.toText(o));
        }
        return sb.toString();
    }

    @Override
    public Type type() {
        return Types.TEXT;
    }
}
