/*
 * Builds a new list, or an insertion-ordered set, from item expressions evaluated left to right. A
 * Spread item puts the elements of its list in its own place.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/** List or set literal; a {@link Spread} item adds its elements inline. */
public final class ListLit extends Expr {
    private final Expr[] items;
    private final boolean set;

    public ListLit(Expr[] items, boolean set) {
        this.items = items;
        this.set = set;
    }

    @Override
    public Object eval(Frame f) {
        Collection<Object> c = set ? new LinkedHashSet<>() : new ArrayList<>(items.length);
        for (Expr e : items) {
            Object o = e.eval(f);
            // Spreading happens only when a Spread gives a List; any other result is added as one
            // element, and set mode drops duplicates.
            if (o instanceof List<?> l && e instanceof Spread) c.addAll(l);
            else c.add(o);
        }
        return c;
    }

    @Override
    public Type type() {
        return set ? Types.SET : Types.LIST;
    }

    /**
     * An item whose value Values.list turns into a list for inlining.
     */
    public static final class Spread extends Expr {
        public final Expr inner;

        public Spread(Expr i) {
            inner = i;
        }

        @Override
        public Object eval(Frame f) {
            return Values.list(inner.eval(f));
        }
    }
}
