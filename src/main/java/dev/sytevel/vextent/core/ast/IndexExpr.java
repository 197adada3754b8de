/*
 * Reads and changes one element of a map, list or text, using 1-based positions for lists and
 * texts. eval is lenient: a null target or an out-of-range position gives null. change handles
 * only maps and lists, throws on out-of-range list positions, and mutates the collection in place
 * after evaluating target and index again.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.List;
import java.util.Map;

/** Map lookup, list element (1-based numeric) or character access. */
public final class IndexExpr extends Expr implements Assignable {
    private final Expr target, index;

    public IndexExpr(Expr t, Expr i) {
        target = t;
        index = i;
    }

    @Override
    public Object eval(Frame f) {
        Object t = target.eval(f);
        Object i = index.eval(f);
        if (t == null) return null;
        if (t instanceof Map<?, ?> m) {
            Object v = m.get(i);
            // If the raw key misses, the lookup is tried again with Values.key(i) as the key.
            if (v == null && i != null) v = m.get(Values.key(i));
            return v;
        }
        // A range is expanded to a list so that it can be indexed like one.
        if (t instanceof Range r) t = r.toList();
        if (t instanceof List<?> l) {
            if (i instanceof Number n) {
                long k = n.longValue();
                // Valid positions run from 1 to size: for a 3-element list, 1 gives the first
                // element, and 0 or 4 give null.
                if (k < 1 || k > l.size()) return null;
                return l.get((int) k - 1);
            }
            throw VextentException.type("List index must be a number but was " + Types.describe(i) + ".", null);
        }
        // A text with a non-numeric index falls through to the error below.
        if (t instanceof String s && i instanceof Number n) {
            long k = n.longValue();
            if (k < 1 || k > s.length()) return null;
            return String.valueOf(s.charAt((int) k - 1));
        }
        throw VextentException.type("Cannot index into " + Types.describe(t) + ".", "Indexing works on lists (1-based), maps and texts.");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void change(Frame f, ChangeMode mode, Object value) {
        Object t = target.eval(f);
        Object i = index.eval(f);
        if (t instanceof Map<?, ?> m) {
            Map<Object, Object> mm = (Map<Object, Object>) m;
            switch (mode) {
                case SET -> mm.put(i, value);
                case DELETE, CLEAR, RESET -> mm.remove(i);
                // A missing entry starts from 0, so adding 5 to an absent key stores the result of
                // 0 + 5.
                case ADD -> mm.put(i, Values.arith('+', mm.get(i) == null ? 0L : mm.get(i), value));
                case REMOVE -> mm.put(i, Values.arith('-', mm.get(i) == null ? 0L : mm.get(i), value));
            }
            return;
        }
        if (t instanceof List<?> l) {
            List<Object> ll = (List<Object>) l;
            if (i instanceof Number n) {
                // Converts the 1-based position to a 0-based index; longValue truncates a
                // fraction, so 2.9 becomes index 1.
                int k = (int) n.longValue() - 1;
                if (k < 0 || k >= ll.size())
                    throw VextentException.runtime("List index " + (k + 1) + " is out of range (size " + ll.size() + ").", null);
                switch (mode) {
                    case SET -> ll.set(k, value);
                    // Removing an element shifts the later elements down by one position.
                    case DELETE, CLEAR, RESET -> ll.remove(k);
                    case ADD -> ll.set(k, Values.arith('+', ll.get(k), value));
                    case REMOVE -> ll.set(k, Values.arith('-', ll.get(k), value));
                }
                return;
            }
            throw VextentException.type("List index must be a number but was " + Types.describe(i) + ".", null);
        }
        throw VextentException.type("Cannot change an element of " + Types.describe(t) + ".",
                "Only lists and maps support element changes.");
    }
}
