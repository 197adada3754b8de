/*
 * Registers the script language's built-in conditions with a Registry: equality and ordering
 * comparisons, set and empty tests, membership, case-insensitive prefix and suffix tests,
 * inclusive numeric ranges and regular-expression matching. Each condition is a lambda that
 * evaluates its placeholder expressions s[] against the frame f and returns a boolean. The helpers
 * isSet, isEmpty and contains serve both the positive and the negated patterns, and
 * CoreExpressions reuses isSet for its 'otherwise' fallback. None of these patterns exist until
 * register has been called on a Registry.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Values;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/** Condition and predicate patterns. */
final class CoreConditions {

    private CoreConditions() {}

    /**
     * A value counts as set when it is non-null and not an empty collection, so empty text or an
     * empty map still counts as set, unlike in isEmpty.
     */
    static boolean isSet(Object v) {
        return v != null && !(v instanceof Collection<?> c && c.isEmpty());
    }

    /**
     * Null counts as empty; any type not tested below, such as a number or boolean, is never
     * empty.
     */
    static boolean isEmpty(Object v) {
        if (v == null) return true;
        if (v instanceof String s) return s.isEmpty();
        if (v instanceof Collection<?> c) return c.isEmpty();
        if (v instanceof Map<?, ?> m) return m.isEmpty();
        // A Range is never "empty".
        return false;
    }

    /**
     * Text containment is a case-insensitive substring test: contains("Hello", "ELL") lowercases
     * both sides to "hello" and "ell" and returns true. A Range tests x cut to a long, so 2.9 is
     * checked as 2. A collection x requires every element of x to be in c, so an empty x gives
     * true. A map accepts either the raw key or its Values.key form.
     */
    static boolean contains(Object c, Object x) {
        if (c == null) return false;
        if (c instanceof String s) return x != null && s.toLowerCase(Locale.ROOT).contains(Values.toText(x).toLowerCase(Locale.ROOT));
        if (c instanceof Range r) return x instanceof Number n && r.contains(n.longValue());
        if (c instanceof Collection<?> col) {
            // Check whether every element is contained
            if (x instanceof Collection<?> xs) {
                for (Object o : xs) if (!contains(col, o)) return false;
                return true;
            }
            for (Object o : col) if (Values.equal(o, x)) return true;
            return false;
        }
        if (c instanceof Map<?, ?> m) {
            // The raw key is tried first, then the key as Values.key converts it.
            return m.containsKey(x) || m.containsKey(Values.key(x));
        }
        return false;
    }

    /**
     * In each pattern, (a|b) lists alternative wordings and each %type% placeholder becomes one
     * entry of s, in order; entries are evaluated only inside the lambda, with the frame f.
     */
    static void register(Registry r) {
        // Equality and comparison
        r.condition("%object% (is|are|==) %object%", (f, s) -> Values.equal(s[0].eval(f), s[1].eval(f)));
        r.condition("%object% (is not|isn't|are not|aren't|!=) %object%", (f, s) -> !Values.equal(s[0].eval(f), s[1].eval(f)));
        r.condition("%object% (is exactly|is identical to) %object%", (f, s) -> Values.strictEqual(s[0].eval(f), s[1].eval(f)));
        // Ordering comparisons are false whenever either side is null, so both "null > 1" and
        // "null <= 1" are false; Values.compare only ever sees two non-null values.
        r.condition("%object% (is greater than|is more than|is above|>) %object%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            return a != null && b != null && Values.compare(a, b) > 0;
        });
        r.condition("%object% (is less than|is smaller than|is below|<) %object%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            return a != null && b != null && Values.compare(a, b) < 0;
        });
        r.condition("%object% (is at least|is greater than or equal to|>=) %object%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            return a != null && b != null && Values.compare(a, b) >= 0;
        });
        r.condition("%object% (is at most|is less than or equal to|<=) %object%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            return a != null && b != null && Values.compare(a, b) <= 0;
        });
        // Emptiness and membership
        r.condition("%object% (is set|exists)", (f, s) -> isSet(s[0].eval(f)));
        r.condition("%object% (is not set|isn't set|does not exist|doesn't exist)", (f, s) -> !isSet(s[0].eval(f)));
        r.condition("%object% is empty", (f, s) -> isEmpty(s[0].eval(f)));
        r.condition("%object% (is not empty|isn't empty)", (f, s) -> !isEmpty(s[0].eval(f)));
        r.condition("%object% contains %object%", (f, s) -> contains(s[0].eval(f), s[1].eval(f)));
        r.condition("%object% (does not contain|doesn't contain) %object%", (f, s) -> !contains(s[0].eval(f), s[1].eval(f)));
        // The operands are swapped: "x is in list" calls contains(list, x).
        r.condition("%object% (is in|in|is within) %object%", (f, s) -> contains(s[1].eval(f), s[0].eval(f)));
        r.condition("%object% (is not in|isn't in|is not within) %object%", (f, s) -> !contains(s[1].eval(f), s[0].eval(f)));
        // Text tests
        r.condition("%text% starts with %text%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            return a != null && b != null && Values.toText(a).toLowerCase(Locale.ROOT).startsWith(Values.toText(b).toLowerCase(Locale.ROOT));
        });
        r.condition("%text% ends with %text%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            return a != null && b != null && Values.toText(a).toLowerCase(Locale.ROOT).endsWith(Values.toText(b).toLowerCase(Locale.ROOT));
        });
        // The negated text tests return true when either side is null, so they stay the exact
        // opposite of the positive forms, which return false for null.
        r.condition("%text% (does not start with|doesn't start with) %text%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            return a == null || b == null || !Values.toText(a).toLowerCase(Locale.ROOT).startsWith(Values.toText(b).toLowerCase(Locale.ROOT));
        });
        r.condition("%text% (does not end with|doesn't end with) %text%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            return a == null || b == null || !Values.toText(a).toLowerCase(Locale.ROOT).endsWith(Values.toText(b).toLowerCase(Locale.ROOT));
        });
        // Range and pattern
        r.condition("%number% is between %number% and %number%", (f, s) -> {
            Object v = s[0].eval(f), a = s[1].eval(f), b = s[2].eval(f);
            if (v == null || a == null || b == null) return false;
            return Values.compare(v, a) >= 0 && Values.compare(v, b) <= 0;
        });
        r.condition("%number% (is not between|isn't between) %number% and %number%", (f, s) -> {
            Object v = s[0].eval(f), a = s[1].eval(f), b = s[2].eval(f);
            // A null operand makes "not between" true, the opposite of the false that "between"
            // gives for null.
            if (v == null || a == null || b == null) return true;
            return Values.compare(v, a) < 0 || Values.compare(v, b) > 0;
        });
        r.condition("%text% matches %text%", (f, s) -> {
            Object a = s[0].eval(f), b = s[1].eval(f);
            if (a == null || b == null) return false;
            String t = Values.toText(a);
            // Text longer than 20,000 characters is refused as a limit error before any pattern is
            // compiled.
            if (t.length() > 20_000) {
                throw VextentException.limit("Text is too long for a pattern match (" + t.length() + " characters)", "Match against shorter text.");
            }
            try {
                // String.matches compiles the pattern on every evaluation and needs the whole text
                // to match: "abc" matches "b" is false, while "abc" matches ".*b.*" is true.
                return t.matches(Values.toText(b));
            } catch (PatternSyntaxException pse) {
                // A malformed pattern becomes a runtime error carrying the regex library's
                // description.
                throw VextentException.runtime("Invalid pattern: " + pse.getDescription(), "Check the regular expression syntax.");
            }
        });
    }
}
