/*
 * Registers built-in expressions and global values: timespan literals per unit, random numbers and
 * picks, list reordering, index lookup, type names, a null fallback, JSON parsing and output,
 * random UUIDs, map keys, the current time and pi. Each lambda evaluates its placeholder
 * expressions against the frame and returns a value of the type it is registered with. The
 * package-level helpers sorted and parseJson turn library failures into VextentException with a
 * hint.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.storage.Json;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/** Expression and literal patterns. */
final class CoreExpressions {

    private CoreExpressions() {}

    static void register(Registry r) {
        // Time units as literals, with their length in milliseconds.
        Object[][] units = {
                {"tick", "ticks", 50.0}, {"millisecond", "milliseconds", 1.0}, {"ms", "ms", 1.0},
                {"second", "seconds", 1000.0}, {"sec", "secs", 1000.0}, {"minute", "minutes", 60_000.0},
                {"min", "mins", 60_000.0}, {"hour", "hours", 3_600_000.0}, {"day", "days", 86_400_000.0},
                {"week", "weeks", 604_800_000.0}};
        // One pattern is registered per unit, such as "%number% (second|seconds)"; the number is
        // multiplied by the unit's milliseconds and rounded, so "1.5 seconds" gives 1500 and "3
        // ticks" gives 150.
        for (Object[] u : units) {
            double factor = (double) u[2];
            r.expr("%number% (" + u[0] + "|" + u[1] + ")", Types.TIMESPAN, (f, s) -> {
                Object n = s[0].eval(f);
                // A null number yields a null timespan instead of an error.
                if (n == null) return null;
                return new Timespan(Math.round(((Number) n).doubleValue() * factor));
            });
        }
        // Random
        r.expr("random (number|decimal) between %number% and %number%", Types.NUMBER, (f, s) -> {
            double a = ((Number) s[0].eval(f)).doubleValue(), b = ((Number) s[1].eval(f)).doubleValue();
            // Reversed bounds are swapped, so the result always lies from the lower bound up to,
            // but not including, the upper one.
            if (a > b) { double t = a; a = b; b = t; }
            return a + ThreadLocalRandom.current().nextDouble() * (b - a);
        });
        r.expr("random integer between %number% and %number%", Types.INTEGER, (f, s) -> {
            long a = ((Number) s[0].eval(f)).longValue(), b = ((Number) s[1].eval(f)).longValue();
            if (a > b) { long t = a; a = b; b = t; }
            // Both ends are included: between 1 and 6, nextDouble times 6 truncates to 0 through
            // 5, and adding 1 gives 1 through 6.
            return a + (long) (ThreadLocalRandom.current().nextDouble() * (b - a + 1));
        });
        r.expr("random (element|item|value) (of|from|in) %objects%", Types.ANY, (f, s) -> {
            List<Object> l = Values.list(s[0].eval(f));
            // An empty list gives null.
            return l.isEmpty() ? null : l.get(ThreadLocalRandom.current().nextInt(l.size()));
        });
        // Collections
        r.expr("(shuffled|shuffled list of) %objects%", Types.LIST, (f, s) -> {
            List<Object> l = Values.list(s[0].eval(f));
            // The list returned by Values.list is shuffled in place and returned; reversed below
            // works the same way.
            Collections.shuffle(l);
            return l;
        });
        r.expr("(sorted|sorted list of) %objects%", Types.LIST, (f, s) -> sorted(Values.list(s[0].eval(f))));
        r.expr("(reversed|reversed list of) %objects%", Types.LIST, (f, s) -> {
            List<Object> l = Values.list(s[0].eval(f));
            Collections.reverse(l);
            return l;
        });
        r.expr("index of %object% in %objects%", Types.INTEGER, (f, s) -> {
            Object x = s[0].eval(f);
            // Indexes are 1-based and the first equal element wins; -1 means not found.
            long i = 1;
            for (Object o : Values.list(s[1].eval(f))) {
                if (Values.equal(o, x)) return i;
                i++;
            }
            return -1L;
        });
        // Type inspection
        r.expr("type of %object%", Types.TEXT, (f, s) -> Types.describe(s[0].eval(f)));
        // Fallback: the first value if it is set, otherwise the second.
        r.expr("%object% (otherwise|or else) %object%", Types.ANY, (f, s) -> {
            Object a = s[0].eval(f);
            // The second operand is evaluated only when the first is unset, and an empty list
            // counts as unset.
            return CoreConditions.isSet(a) ? a : s[1].eval(f);
        });
        // JSON
        r.expr("(parsed json|json parsed from) %text%", Types.ANY, (f, s) -> parseJson(s[0].eval(f)));
        r.expr("json [text] of %object%", Types.TEXT, (f, s) -> Json.stringify(s[0].eval(f)));
        // Misc
        r.expr("random uuid", Types.UUID, (f, s) -> UUID.randomUUID());
        r.expr("keys of %object%", Types.LIST, (f, s) -> {
            Object o = s[0].eval(f);
            // Anything other than a map yields an empty list.
            if (o instanceof Map<?, ?> m) return new ArrayList<>(m.keySet());
            return new ArrayList<>();
        });
        // Milliseconds since the epoch, read on every use.
        r.global("now", Types.INTEGER, f -> System.currentTimeMillis());
        r.global("pi", Types.NUMBER, f -> Math.PI);
    }

    /**
     * Sorts the given list in place with Values.compare; a VextentException from comparing two
     * values is rethrown as a type error about mixed types.
     */
    static List<Object> sorted(List<Object> l) {
        try {
            l.sort(Values::compare);
            return l;
        } catch (VextentException e) {
            throw VextentException.type("Cannot sort a list with mixed value types.", "Convert the values to the same type first.");
        }
    }

    /**
     * Null input gives null, and any other value is parsed from its text form; parse failures
     * become runtime errors.
     */
    static Object parseJson(Object t) {
        if (t == null) return null;
        try {
            return Json.parse(Values.toText(t));
        } catch (Json.ParseException e) {
            throw VextentException.runtime("Invalid JSON: " + e.getMessage(), "Check quotes, commas and brackets.");
        }
    }
}
