/*
 * Gives a variable a default only when its current value is null or an empty collection. The
 * default is evaluated, coerced when a type is given, copied, and written with a SET change.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Type;

import java.util.Collection;

/** Variable declaration: assigns only when the target is currently unset or an empty collection. */
public final class DeclareVarStmt extends Stmt {
    private final VarExpr var;
    private final Expr def;
    private final Type type;
    private final boolean plural;

    public DeclareVarStmt(VarExpr var, Expr def, Type type, boolean plural) {
        this.var = var;
        this.def = def;
        this.type = type;
        this.plural = plural;
    }

    @Override
    public void exec(Frame f) {
        Object cur = var.eval(f);
        // Any other value is kept, and in that case the default expression is never evaluated.
        if (cur != null && !(cur instanceof Collection<?> c && c.isEmpty())) return;
        Object v = def.eval(f);
        if (type != null) v = Conv.coerce(type, plural, v, def);
        // The copy means the variable never holds the same collection object that the default
        // expression returned.
        var.change(f, ChangeMode.SET, Changes.copy(v));
    }
}
