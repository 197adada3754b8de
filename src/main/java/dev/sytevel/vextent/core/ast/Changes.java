package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Shared semantics for set / add / remove / delete / reset across every target kind. */
public final class Changes {
    private Changes() {}

    /** Collections are copied on assignment; numbers, text and null pass through. */
    public static Object copy(Object v) {
        // Copies are shallow, so nested collections stay shared with the source.
        if (v instanceof List<?> l) return new ArrayList<>(l);
        if (v instanceof Set<?> s) return new LinkedHashSet<>(s);
        if (v instanceof Map<?, ?> m) return new LinkedHashMap<>(m);
        if (v instanceof Range r) return r.toList(); // a range lifts to a real, mutable list
        return v;
    }

    /** add: numbers and text accumulate, collections collect, anything else makes a list. */
    @SuppressWarnings("unchecked")
    public static Object add(Object cur, Object delta, int max) {
        // Adding null is a no-op and returns the current value unchanged.
        if (delta == null) return cur;
        if (cur == null) {
            // Scalars are stored as they are, and a collection or map delta is copied so later adds
            // never mutate the caller's collection.
            if (delta instanceof Number || delta instanceof String || delta instanceof Timespan) return delta;
            if (delta instanceof Collection<?> || delta instanceof Map<?, ?>) return copy(delta);
            // Any other first value starts a one-element list.
            List<Object> l = new ArrayList<>();
            l.add(delta);
            return l;
        }
        if (cur instanceof Number && delta instanceof Number) return Values.arith('+', cur, delta);
        if (cur instanceof Timespan && delta instanceof Timespan) return Values.arith('+', cur, delta);
        // Text absorbs any delta in its text form.
        if (cur instanceof String s) return s + (Values.toText(delta));
        // Mutates cur in place and returns the same instance. A collection delta is merged element
        // by element, not nested.
        if (cur instanceof Collection<?> c) {
            Collection<Object> cc = (Collection<Object>) c;
            if (delta instanceof Collection<?> d) cc.addAll(d);
            else cc.add(delta);
            // The size is checked after adding, so the collection already holds the extra elements
            // when the limit error is thrown.
            if (cc.size() > max)
                throw VextentException.limit("A collection grew past " + max + " elements",
                        "Raise security.max-collection-size if this is intended, or trim the collection.");
            return cc;
        }
        if (cur instanceof Map<?, ?> m && delta instanceof Map<?, ?> d) {
            Map<Object, Object> mm = (Map<Object, Object>) m;
            // Keys in delta overwrite existing ones.
            mm.putAll(d);
            return mm;
        }
        return Values.arith('+', cur, delta); // anything else goes through the generic arithmetic rules
    }

    /** remove: numbers subtract, collections drop one occurrence, maps drop keys, text drops substrings. */
    @SuppressWarnings("unchecked")
    public static Object remove(Object cur, Object delta) {
        // Removing null, or removing from null, changes nothing.
        if (delta == null || cur == null) return cur;
        if (cur instanceof Number && delta instanceof Number) return Values.arith('-', cur, delta);
        if (cur instanceof Timespan && delta instanceof Timespan) return Values.arith('-', cur, delta);
        // Every occurrence is removed, so "abcab" minus "ab" gives "c".
        if (cur instanceof String s) return s.replace(Values.toText(delta), "");
        if (cur instanceof Collection<?> c) {
            Collection<Object> cc = (Collection<Object>) c;
            // Each element of the delta removes one match, so removing [1,1] from [1,1,1] leaves
            // [1].
            if (delta instanceof Collection<?> d) for (Object o : d) removeOne(cc, o);
            else removeOne(cc, delta);
            return cc;
        }
        if (cur instanceof Map<?, ?> m) {
            Map<Object, Object> mm = (Map<Object, Object>) m;
            // Each element of a collection delta is removed as a key.
            if (delta instanceof Collection<?> d) for (Object o : d) mm.remove(o);
            else mm.remove(delta);
            return mm;
        }
        throw VextentException.type("Cannot remove " + Types.describe(delta) + " from " + Types.describe(cur) + ".", null);
    }

    private static void removeOne(Collection<Object> c, Object o) {
        // Only the first element equal under Values.equal is removed. A value with no match is
        // ignored.
        for (Iterator<Object> it = c.iterator(); it.hasNext(); ) if (Values.equal(it.next(), o)) { it.remove(); return; }
    }
}
