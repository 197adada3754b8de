/*
 * Implements the runtime operations on script values: rendering to text, equality, ordering,
 * arithmetic, negation, iteration and map keys. Rendering, equality and comparison recurse into
 * collections and map entries. Numbers are normalised throughout, with two integral values handled
 * as longs and any other pair of numbers as doubles. Arithmetic and negation try the built-in
 * numeric path first, then the shared hook list in registration order, and only then the built-in
 * text, timespan and list cases. A value no case accepts raises a type error. For values with no
 * dedicated case, the registered type found by Types.of may supply a text or key function.
 */
package dev.sytevel.vextent.core.value;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.vars.VarNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runtime behaviour of script values: rendering, equality, comparison, arithmetic,
 * iteration and map keys. Addons extend arithmetic and negation through the
 * single {@link #addHook} seam.
 */
public final class Values {
    private Values() {}

    // ---- addon extension points ----

    /** Addon-supplied behaviour. Return {@link Values#UNHANDLED} to decline. */
    public interface Hook {
        /** op: '+','-','*','/','%','^' binary, 'n' unary (right = null). */
        Object apply(char op, Object left, Object right);
    }

    /** Sentinel a {@link Hook} returns when it doesn't handle an op. */
    public static final Object UNHANDLED = new Object();

    /**
     * Copy-on-write lets hooks be added or removed while arith or negate is iterating the list.
     * Order of registration is priority: the first hook not returning UNHANDLED wins.
     */
    private static final List<Hook> hooks = new CopyOnWriteArrayList<>();
    /**
     * Duplicates are allowed, so the same hook added twice is consulted twice.
     */
    public static void addHook(Hook h) { hooks.add(h); }
    public static void removeHook(Hook h) { hooks.remove(h); }

    // ================================== rendering ==================================

    public static String toText(Object o) {
        if (o == null) return "<none>";
        if (o instanceof String s) return s;
        if (o instanceof Long || o instanceof Integer || o instanceof Short
                || o instanceof Byte) return o.toString();
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // Whole values below 1e15 print without a fraction, so 3.0 gives "3". That limit is
            // under 2^53, so the cast to long is exact.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
            // Other values get four decimals, then trailing zeros and the dot are stripped: 2.5
            // gives "2.5000", then "2.5", and 1.23456 gives "1.2346".
            String s = String.format(Locale.ROOT, "%.4f", d);
            int e = s.length(); while (e > 0 && s.charAt(e - 1) == '0') e--;
            if (e > 0 && s.charAt(e - 1) == '.') e--;
            return s.substring(0, e);
        }
        // Each element is rendered recursively, so [1, [2, 3]] gives "1, 2 and 3".
        if (o instanceof Collection<?> c) {
            List<String> parts = new ArrayList<>();
            for (Object x : c) parts.add(toText(x));
            return joinNatural(parts);
        }
        // Iterables that are not collections are rendered the same way as collections.
        if (o instanceof Iterable<?> it) {
            List<String> parts = new ArrayList<>();
            for (Object x : it) parts.add(toText(x));
            return joinNatural(parts);
        }
        if (o instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(toText(e.getKey())).append(": ").append(toText(e.getValue()));
            }
            return sb.append('}').toString();
        }
        // A variable node renders as its held value, not as the node itself.
        if (o instanceof VarNode n) return toText(n.value);
        // Types.of falls back to the object type rather than null for a non-null value, so this
        // only depends on whether the type supplies a text function.
        Type t = Types.of(o);
        if (t != null && t.text != null) return t.text.apply(o);
        return o.toString(); // anything else
    }

    /** ["a","b","c"] -> "a, b and c". */
    public static String joinNatural(List<String> parts) {
        // No separator is used for zero or one part. Two parts give "a and b", and four give "a,
        // b, c and d".
        int n = parts.size();
        if (n == 0) return "";
        if (n == 1) return parts.get(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(i == n - 1 ? " and " : ", ");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    // ================================== numeric ==================================

    public static boolean isNumber(Object o) { return o instanceof Number; }

    public static boolean bool(Object o) {
        // No truthiness: null counts as false, and any non-boolean value, including 0 or text, is
        // a type error.
        if (o == null) return false;
        if (o instanceof Boolean b) return b;
        throw VextentException.type("Expected a boolean but received " + Types.describe(o) + ".", null);
    }

    public static boolean equal(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Mixed integral widths compare as longs, so Integer 2 equals Long 2. Any double on either
        // side switches to double comparison, so 2 equals 2.0.
        if (a instanceof Number x && b instanceof Number y) {
            if (isIntegral(x) && isIntegral(y)) return x.longValue() == y.longValue();
            return x.doubleValue() == y.doubleValue();
        }
        // This makes "ABC" equal "abc".
        if (a instanceof String x && b instanceof String y) return x.equalsIgnoreCase(y); // text keys are case-insensitive
        // Comparison is positional and recursive, so two sets holding the same elements in
        // different iteration order are unequal.
        if (a instanceof Collection<?> x && b instanceof Collection<?> y) {
            if (x.size() != y.size()) return false;
            Iterator<?> i = x.iterator(), j = y.iterator();
            while (i.hasNext()) if (!equal(i.next(), j.next())) return false;
            return true;
        }
        return a.equals(b);
    }

    /** CASE-SENSITIVE equality: like equal(), but texts must match exactly. */
    public static boolean strictEqual(Object a, Object b) {
        // Only a top-level pair of texts is compared exactly. Texts nested in collections still go
        // through equal and match case-insensitively.
        if (a instanceof String x && b instanceof String y) return x.equals(y);
        return equal(a, b);
    }

    public static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    @SuppressWarnings("unchecked")
    public static int compare(Object a, Object b) {
        // Orders numbers as equal does: as longs when both are integral, otherwise as doubles.
        // Texts are ordered ignoring case, and other values only when both share a class and the
        // left one is Comparable. A null on either side, or mixed kinds, is a type error.
        if (a instanceof Number x && b instanceof Number y) {
            if (isIntegral(x) && isIntegral(y)) return Long.compare(x.longValue(), y.longValue());
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof String x && b instanceof String y) return x.compareToIgnoreCase(y);
        if (a instanceof Comparable c && b != null && a.getClass() == b.getClass()) return ((Comparable<Object>) c).compareTo(b);
        throw VextentException.type("Cannot compare " + Types.describe(a) + " with " + Types.describe(b) + ".",
                "Comparison works on numbers, texts and timespans.");
    }

    public static Object arith(char op, Object a, Object b) {
        // Two numbers never reach the hooks, so an addon cannot override plain numeric arithmetic.
        if (a instanceof Number x && b instanceof Number y) return numeric(op, x, y);
        for (Hook h : hooks) { // addon-supplied behaviour
            Object r = h.apply(op, a, b);
            if (r != UNHANDLED) return r;
        }
        if (op == '+') {
            // Either side being text concatenates the rendered forms, so "n=" + 2.0 gives "n=2".
            if (a instanceof String || b instanceof String) return toText(a) + toText(b);
            if (a instanceof Timespan x && b instanceof Timespan y) return x.plus(y);
            // Only a list on the left is handled. A collection on the right is appended element by
            // element, any other value as one element, and the result is a new list.
            if (a instanceof List<?> x) { List<Object> r = new ArrayList<>(x); if (b instanceof Collection<?> c) r.addAll(c); else r.add(b); return r; }
        }
        if (op == '-') {
            if (a instanceof Timespan x && b instanceof Timespan y) return x.minus(y);
            // removeAll drops every matching element, while remove drops only the first. Both
            // match with equals, not equal, so Integer 2 does not remove Long 2.
            if (a instanceof List<?> x) { List<Object> r = new ArrayList<>(x); if (b instanceof Collection<?> c) r.removeAll(c); else r.remove(b); return r; }
        }
        if (op == '*') {
            // Milliseconds are scaled and rounded, so a 1500 ms span times 1.5 gives 2250 ms.
            if (a instanceof Timespan x && b instanceof Number y) return new Timespan(Math.round(x.millis() * y.doubleValue()));
            if (a instanceof Number x && b instanceof Timespan y) return new Timespan(Math.round(y.millis() * x.doubleValue()));
            // text * number — repeat (the classic "-"*20, "|"*n). Capped so a typo can't OOM.
            if (a instanceof String s && b instanceof Number n)
                return s.repeat((int) Math.max(0, Math.min(n.longValue(), 100_000)));
        }
        // Goes through doubleOp so a zero divisor raises division by zero. A 1000 ms span divided
        // by 3 rounds to 333 ms.
        if (op == '/' && a instanceof Timespan x && b instanceof Number y)
            return new Timespan(Math.round((Double) doubleOp('/', x.millis(), y.doubleValue())));
        throw VextentException.type("Cannot " + opName(op) + " " + Types.describe(a) + " and " + Types.describe(b) + ".",
                "Check that both sides of '" + op + "' are numbers (or texts for '+').");
    }

    /**
     * Only '^' falls to the generic "combine" wording among the arithmetic operators.
     */
    private static String opName(char op) {
        return switch (op) {
            case '+' -> "add"; case '-' -> "subtract"; case '*' -> "multiply";
            case '/' -> "divide"; case '%' -> "take the remainder of"; default -> "combine";
        };
    }

    public static Object numeric(char op, Number x, Number y) {
        // Integral operands use exact long arithmetic. Overflow throws ArithmeticException, which
        // is caught below and redone in doubles, so Long.MAX_VALUE + 1 becomes about 9.22e18.
        boolean ints = isIntegral(x) && isIntegral(y);
        if (ints) {
            long p = x.longValue(), q = y.longValue();
            try {
                return switch (op) {
                    case '+' -> Math.addExact(p, q);
                    case '-' -> Math.subtractExact(p, q);
                    case '*' -> Math.multiplyExact(p, q);
                    case '/' -> {
                        if (q == 0) throw VextentException.runtime("Division by zero", "The right side of '/' evaluated to 0.");
                        // Exact quotients stay integral and others widen: 6 / 3 gives 2, but 7 / 2
                        // gives 3.5.
                        yield p % q == 0 ? (Object) Long.valueOf(p / q) : Double.valueOf((double) p / q);
                    }
                    case '%' -> {
                        if (q == 0) throw VextentException.runtime("Division by zero", "The right side of '%' evaluated to 0.");
                        // The remainder takes the divisor's sign, so -7 % 3 gives 2, not -1.
                        yield Math.floorMod(p, q);
                    }
                    case '^' -> pow(p, q);
                    default -> throw new IllegalStateException();
                };
            } catch (ArithmeticException e) {
                return doubleOp(op, x.doubleValue(), y.doubleValue());
            }
        }
        return doubleOp(op, x.doubleValue(), y.doubleValue());
    }

    private static Object pow(long p, long q) {
        // Negative exponents give a double, so 2 ^ -1 is 0.5.
        if (q < 0) return Math.pow(p, q);
        long r = 1;
        // repeated exact multiplication with overflow fallback to double
        try {
            // Any base of size two or more overflows within 64 multiplications and lands in the
            // catch, so only bases 0, 1 and -1 need the early exit. An exponent of 0 skips the
            // loop and gives 1, including for 0 ^ 0.
            for (long i = 0; i < q; i++) {
                r = Math.multiplyExact(r, p);
                if (i > 64 && (p == 1 || p == 0 || p == -1)) {
                    // trivial bases: the result only depends on the exponent's parity
                    if (p == -1) r = (q % 2 == 0) ? 1 : -1;
                    break;
                }
            }
        } catch (ArithmeticException ovf) {
            // For example, 10 ^ 19 overflows a long and returns 1.0E19.
            return Math.pow(p, q);
        }
        return r;
    }

    private static Object doubleOp(char op, double p, double q) {
        return switch (op) {
            case '+' -> p + q;
            case '-' -> p - q;
            case '*' -> p * q;
            case '/' -> { if (q == 0) throw VextentException.runtime("Division by zero", "The right side of '/' evaluated to 0."); yield p / q; }
            // This is a floored remainder matching floorMod: -7.5 % 2 gives -7.5 - (-4 × 2) = 0.5.
            case '%' -> { if (q == 0) throw VextentException.runtime("Division by zero", "The right side of '%' evaluated to 0."); yield p - Math.floor(p / q) * q; }
            case '^' -> Math.pow(p, q);
            default -> throw new IllegalStateException();
        };
    }

    public static Object negate(Object a) {
        if (a instanceof Long l) return -l;
        // Narrower integral types are widened and returned as Long, and other numbers are negated
        // as doubles.
        if (a instanceof Number n) return isIntegral(n) ? (Object) Long.valueOf(-n.longValue()) : Double.valueOf(-n.doubleValue());
        for (Hook h : hooks) { // unary negation through an addon custom type
            // Hooks receive 'n' with a null right operand for unary negation.
            Object r = h.apply('n', a, null);
            if (r != UNHANDLED) return r;
        }
        throw VextentException.type("Cannot negate " + Types.describe(a) + ".", null);
    }

    // ================================= iteration / collections =================================

    public static Iterator<Object> iterator(Object o) {
        // A null value iterates nothing.
        if (o == null) return Collections.emptyIterator();
        // A Range supplies its own iterator without copying. The other branches copy the source,
        // so mutating it during a loop does not disturb the iteration.
        if (o instanceof Range r) return r.iterator();
        if (o instanceof Collection<?> c) return new ArrayList<Object>(c).iterator();
        if (o instanceof Iterable<?> it) { List<Object> l = new ArrayList<>(); for (Object x : it) l.add(x); return l.iterator(); }
        // Maps iterate their values only, and variable nodes iterate their children's values.
        if (o instanceof Map<?, ?> m) return new ArrayList<Object>(m.values()).iterator();
        if (o instanceof VarNode n) { List<Object> l = new ArrayList<>(); for (VarNode k : n.childNodes()) l.add(k.value); return l.iterator(); }
        // Object arrays iterate their elements. Primitive arrays and any other value are treated
        // as a single item.
        if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive())
            return Arrays.asList((Object[]) o).iterator();
        return Collections.singletonList(o).iterator();
    }

    public static List<Object> list(Object o) {
        // The result is always a fresh list, so callers may mutate it without touching the source.
        if (o == null) return new ArrayList<>();
        if (o instanceof List<?> l) return new ArrayList<Object>(l);
        List<Object> out = new ArrayList<>();
        Iterator<Object> it = iterator(o);
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    /** LIVE view of a list WITHOUT copying. Lists stay mutable by reference;
     *  non-lists are materialised into a new list. */
    @SuppressWarnings("unchecked")
    public static List<Object> listView(Object o) {
        // Returns the same list instance, so writes through the view change the caller's value.
        if (o instanceof List<?> l) return (List<Object>) l;
        return list(o);
    }

    /** Map-key form of a value (text stays text; numbers become canonical text). */
    public static String key(Object o) {
        // Null keys as the text "none", so null and that text share a map slot.
        if (o == null) return "none";
        if (o instanceof String s) return s;
        if (o instanceof Long || o instanceof Integer) return o.toString();
        // Whole doubles in the long range share the key of the matching integer: 2.0 and 2 both
        // give "2".
        if (o instanceof Double d) return d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE ? String.valueOf((long) d.doubleValue()) : d.toString();
        // UUIDs key as their canonical text.
        if (o instanceof UUID u) return u.toString();
        Type t = Types.of(o);                       // registered types may supply their own key
        // A registered type's key function is used only when the type is also serialisable.
        // Everything else keys by its rendered text, so a list [1, 2] keys as "1 and 2".
        if (t != null && t.serialize != null && t.keyOf != null) return t.keyOf.apply(o);
        return Values.toText(o);
    }
}
