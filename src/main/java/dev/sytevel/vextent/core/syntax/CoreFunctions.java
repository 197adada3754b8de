/*
 * Registers the built-in script functions with a Registry, grouped into numbers, text, lists,
 * generic values, time and timespans. Each `r.function` call gives a name, a result type, a lambda
 * and the parameter descriptors. The lambda receives its arguments in `a`, in parameter order. A
 * rest parameter arrives as the single value `a[0]`, which `Values.list` turns into a list. The
 * lambdas treat a null optional argument as omitted. Integer results are produced as `long` and
 * other numeric results as `double`.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.func.Param;
import dev.sytevel.vextent.core.storage.Json;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class CoreFunctions {
	private CoreFunctions() {}
	
	/**
	 * `d` and `l` cast straight to `Number`, so any non-numeric argument throws
	 * `ClassCastException` here.
	 */
	private static double d(Object o) { return ((Number) o).doubleValue(); }
	private static long l(Object o)   { return ((Number) o).longValue(); }
	private static String t(Object o) { return Values.toText(o); }
	
	static void register(Registry r) {
		Type N = Types.NUMBER, I = Types.INTEGER, T = Types.TEXT, A = Types.ANY, L = Types.LIST;
		
		// ── numbers ───────────────────────────────────────────────────────────
		r.function("abs", N, (f, a) -> a[0] instanceof Long x ? (Object) Math.abs(x) : Math.abs(d(a[0])), Param.of("value", N));
		// The `double`-to-`long` cast follows Java rules: `floor(-2.5)` gives -3.0 and then -3,
		// NaN becomes 0, and values beyond the `long` range saturate.
		r.function("floor", I, (f, a) -> (long) Math.floor(d(a[0])), Param.of("value", N));
		r.function("ceil", I, (f, a) -> (long) Math.ceil(d(a[0])), Param.of("value", N));
		// Without places the result is a `long` from `Math.round`, which rounds half up (2.5 gives
		// 3, -2.5 gives -2). With places, `round(3.14159, 2)` scales to 314.159, rounds to 314 and
		// divides back to 3.14. Negative places round to tens or hundreds: `round(1234, -2)` gives
		// 1200.0.
		r.function("round", N, (f, a) -> {
			if (a[1] == null) return Math.round(d(a[0]));
			double p = Math.pow(10, l(a[1]));
			return Math.round(d(a[0]) * p) / p;
		}, Param.of("value", N), Param.opt("places", I, null));
		r.function("sqrt", N, (f, a) -> Math.sqrt(d(a[0])), Param.of("value", N));
		// Delegates to `Values.arith` with `'^'`, so type handling matches the power operator.
		r.function("pow", N, (f, a) -> Values.arith('^', a[0], a[1]), Param.of("base", N), Param.of("exponent", N));
		// Returns the original argument object, so a `Long` stays a `Long`; on a tie the first
		// argument is returned.
		r.function("min", N, (f, a) -> Values.compare(a[0], a[1]) <= 0 ? a[0] : a[1],
				Param.of("a", N), Param.of("b", N));
		r.function("max", N, (f, a) -> Values.compare(a[0], a[1]) >= 0 ? a[0] : a[1],
				Param.of("a", N), Param.of("b", N));
		// The lower bound is tested first, so when min exceeds max, a value below min gets min:
		// `clamp(5, 10, 0)` gives 10.
		r.function("clamp", N, (f, a) -> Values.compare(a[0], a[1]) < 0 ? a[1]
						: Values.compare(a[0], a[2]) > 0 ? a[2] : a[0],
				Param.of("value", N), Param.of("min", N), Param.of("max", N));
		r.function("sin", N, (f, a) -> Math.sin(d(a[0])), Param.of("radians", N));
		r.function("cos", N, (f, a) -> Math.cos(d(a[0])), Param.of("radians", N));
		r.function("tan", N, (f, a) -> Math.tan(d(a[0])), Param.of("radians", N));
		r.function("atan2", N, (f, a) -> Math.atan2(d(a[0]), d(a[1])), Param.of("y", N), Param.of("x", N));
		r.function("log", N, (f, a) -> Math.log(d(a[0])), Param.of("value", N));
		// NaN casts to 0, so `signum(NaN)` is 0.
		r.function("signum", I, (f, a) -> (long) Math.signum(d(a[0])), Param.of("value", N));
		r.function("random", N, (f, a) -> ThreadLocalRandom.current().nextDouble());
		r.function("randomInt", I, (f, a) -> {
			// Swapped bounds are reordered, so `randomInt(10, 1)` behaves like `randomInt(1, 10)`.
			// Both ends are inclusive: `nextDouble()` lies in [0, 1), so for 1..10 the scaled
			// value truncates to 0..9 before adding 1.
			long lo = l(a[0]), hi = l(a[1]);
			if (lo > hi) { long x = lo; lo = hi; hi = x; }
			return lo + (long) (ThreadLocalRandom.current().nextDouble() * (hi - lo + 1));
		}, Param.of("min", I), Param.of("max", I));
		// The `Conv.FAIL` sentinel is mapped to null, so unparsable text yields null instead of an
		// error.
		r.function("parseNumber", N, (f, a) -> { Object o = Conv.to(N, a[0]); return o == Conv.FAIL ? null : o; },
				Param.of("text", T));
		
		// ── text ──────────────────────────────────────────────────────────────
		r.function("upper", T, (f, a) -> t(a[0]).toUpperCase(Locale.ROOT), Param.of("text", T));
		r.function("lower", T, (f, a) -> t(a[0]).toLowerCase(Locale.ROOT), Param.of("text", T));
		// `strip` removes Unicode whitespace, not just characters up to U+0020 as `trim` does.
		r.function("trim", T, (f, a) -> t(a[0]).strip(), Param.of("text", T));
		// The rest of the text is lowercased: "hELLO" becomes "Hello".
		r.function("capitalize", T, (f, a) -> { String s = t(a[0]); return s.isEmpty() ? s
				: Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.ROOT); }, Param.of("text", T));
		// Replaces every literal occurrence, with no regex.
		r.function("replace", T, (f, a) -> t(a[0]).replace(t(a[1]), t(a[2])),
				Param.of("text", T), Param.of("find", T), Param.of("with", T));
		// The separator is literal and empty pieces are kept: splitting "a,,b," on "," gives ["a",
		// "", "b", ""]. An empty separator splits into single characters instead of looping
		// forever.
		r.function("split", L, (f, a) -> {
			String s = t(a[0]), sep = t(a[1]);
			List<Object> out = new ArrayList<>();
			if (sep.isEmpty()) { for (char c : s.toCharArray()) out.add(String.valueOf(c)); return out; }
			int i = 0;
			while (true) {
				int j = s.indexOf(sep, i);
				if (j < 0) { out.add(s.substring(i)); return out; }
				out.add(s.substring(i, j));
				i = j + sep.length();
			}
		}, Param.of("text", T), Param.of("separator", T));
		r.function("join", T, (f, a) -> {
			List<String> parts = new ArrayList<>();
			for (Object o : Values.list(a[0])) parts.add(t(o));
			// Each element is converted with `Values.toText`. A null separator falls back to ", ".
			return String.join(a[1] == null ? ", " : t(a[1]), parts);
		}, Param.of("list", L), Param.opt("separator", T, ", "));
		r.function("substring", T, (f, a) -> {
			String s = t(a[0]);
			// Bounds are 1-based and inclusive. `substring("hello", 2, 4)` gives from=1, to=4 and
			// the result "ell". A `from` below 1 counts as 1, `to` is capped at the length, and an
			// inverted or out-of-range span yields "".
			int from = (int) Math.max(1, l(a[1])) - 1;
			int to = a[2] == null ? s.length() : (int) Math.min(s.length(), l(a[2]));
			return from < to && from < s.length() ? s.substring(from, to) : "";
		}, Param.of("text", T), Param.of("from", I), Param.opt("to", I, null));
		// Converts Java's 0-based index to 1-based, so a missing match gives -1 + 1 = 0.
		r.function("indexOf", I, (f, a) -> t(a[0]).indexOf(t(a[1])) + 1L,
				Param.of("text", T), Param.of("find", T));
		r.function("repeat", T, (f, a) -> {
			long n = l(a[1]);
			// The length limit is checked before building the string. A negative count passes the
			// check and yields "" through `Math.max(0, n)`.
			if (n * t(a[0]).length() > 100_000)
				throw VextentException.limit("Repeated text would be longer than 100000 characters", null);
			return t(a[0]).repeat((int) Math.max(0, n));
		}, Param.of("text", T), Param.of("times", I));
		r.function("padLeft", T, (f, a) -> {
			String s = t(a[0]);
			int n = (int) l(a[1]);
			String c = a[2] == null ? " " : t(a[2]);
			// An empty pad is replaced by a space; otherwise the loop below would never grow.
			// Whole pad strings are appended, so a multi-character pad can overshoot:
			// `padLeft("7", 4, "ab")` gives "abab7". Text already at the length is returned
			// unchanged.
			if (c.isEmpty()) c = " ";
			StringBuilder sb = new StringBuilder();
			while (sb.length() + s.length() < n) sb.append(c);
			return sb.append(s).toString();
		}, Param.of("text", T), Param.of("length", I), Param.opt("pad", T, null));
		r.function("format", T, (f, a) -> {
			List<Object> values = Values.list(a[1]);
			try {
				// The rest values are spread as varargs. `Locale.ROOT` fixes the decimal separator
				// as '.'. A bad pattern or a mismatched argument becomes a script runtime error
				// with a usage hint.
				return String.format(Locale.ROOT, t(a[0]), values.toArray());
			} catch (IllegalFormatException e) {
				throw VextentException.runtime("Invalid format: " + e.getMessage(),
						"Use %s for text, %d for whole numbers and %.2f for decimals.");
			}
		}, Param.of("pattern", T), Param.rest("values", A));
		// Case-insensitively removes two-character codes made of '&' or '§' followed by a hex
		// digit or one of k–o, r or x.
		r.function("stripColor", T, (f, a) -> t(a[0]).replaceAll("(?i)[&§][0-9a-fk-orx]", ""),
				Param.of("text", T));
		
		// ── lists ─────────────────────────────────────────────────────────────
		r.function("sum", N, (f, a) -> {
			// The accumulator starts as `Long` 0, so a list of integers sums to an integer through
			// `Values.arith`. Nulls are skipped, and an empty list gives 0.
			Object acc = 0L;
			for (Object o : Values.list(a[0])) if (o != null) acc = Values.arith('+', acc, o);
			return acc;
		}, Param.of("list", L));
		r.function("average", N, (f, a) -> {
			List<Object> l = Values.list(a[0]);
			// Null elements are skipped as in sum. An empty list returns null instead of dividing
			// by zero.
			l.removeIf(o -> o == null);
			if (l.isEmpty()) return null;
			double s = 0;
			// The result is always a `double`, and any non-numeric element throws in `d`.
			for (Object o : l) s += d(o);
			return s / l.size();
		}, Param.of("list", L));
		r.function("sorted", L, (f, a) -> CoreExpressions.sorted(Values.list(a[0])), Param.of("list", L));
		r.function("reversed", L, (f, a) -> { List<Object> l = Values.list(a[0]); Collections.reverse(l); return l; },
				Param.of("list", L));
		r.function("shuffled", L, (f, a) -> { List<Object> l = Values.list(a[0]); Collections.shuffle(l); return l; },
				Param.of("list", L));
		// `LinkedHashSet` keeps the first occurrence of each element, in order, and compares
		// elements by `equals`.
		r.function("unique", L, (f, a) -> new ArrayList<Object>(new LinkedHashSet<>(Values.list(a[0]))),
				Param.of("list", L));
		r.function("first", A, (f, a) -> { List<Object> l = Values.list(a[0]); return l.isEmpty() ? null : l.get(0); },
				Param.of("list", L));
		r.function("last", A, (f, a) -> { List<Object> l = Values.list(a[0]);
				return l.isEmpty() ? null : l.get(l.size() - 1); }, Param.of("list", L));
		r.function("slice", L, (f, a) -> {
			List<Object> l = Values.list(a[0]);
			// Uses the same 1-based inclusive bounds as `substring`: slicing [a, b, c, d] from 2
			// to 3 gives from=1, to=3 and [b, c]. The sublist view is copied into a new list.
			int from = (int) Math.max(1, l(a[1])) - 1;
			int to = a[2] == null ? l.size() : (int) Math.min(l.size(), l(a[2]));
			return from >= to ? new ArrayList<Object>() : new ArrayList<Object>(l.subList(from, to));
		}, Param.of("list", L), Param.of("from", I), Param.opt("to", I, null));
		// Returns a `Range` object built from the two bounds rather than an expanded list.
		r.function("range", L, (f, a) -> new Range(l(a[0]), l(a[1])),
				Param.of("from", I), Param.of("to", I));
		r.function("listOf", L, (f, a) -> new ArrayList<Object>(Values.list(a[0])),
				Param.rest("values", A));
		r.function("setOf", Types.SET, (f, a) -> new LinkedHashSet<Object>(Values.list(a[0])),
				Param.rest("values", A));
		r.function("mapOf", Types.MAP, (f, a) -> {
			List<Object> kv = Values.list(a[0]);
			// An odd number of arguments is rejected. A repeated key keeps its first position in
			// the `LinkedHashMap` but takes the later value.
			if (kv.size() % 2 != 0) throw VextentException.runtime(
					"mapOf() needs key/value pairs", "Example: mapOf(\"a\", 1, \"b\", 2)");
			Map<Object, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < kv.size(); i += 2) m.put(kv.get(i), kv.get(i + 1));
			return m;
		}, Param.rest("pairs", A));
		
		// ── generic ───────────────────────────────────────────────────────────
		r.function("typeOf", T, (f, a) -> Types.describe(a[0]), Param.of("value", A));
		// Returns the first non-null argument, or null if every argument is null.
		r.function("coalesce", A, (f, a) -> {
			for (Object o : Values.list(a[0])) if (o != null) return o;
			return null;
		}, Param.rest("values", A));
		r.function("jsonParse", A, (f, a) -> CoreExpressions.parseJson(a[0]), Param.of("text", T));
		r.function("jsonStringify", T, (f, a) -> Json.stringify(a[0]), Param.of("value", A));
		r.function("jsonPretty", T, (f, a) -> Json.pretty(a[0]), Param.of("value", A));
		
		// ── time ──────────────────────────────────────────────────────────────
		r.function("now", I, (f, a) -> System.currentTimeMillis());
		r.function("formatTime", T, (f, a) -> {
			// Formats in the system default time zone. An invalid pattern makes `ofPattern` throw
			// `IllegalArgumentException`, which is turned into a runtime error.
			String pat = a[1] == null ? "yyyy-MM-dd HH:mm:ss" : t(a[1]);
			try {
				return DateTimeFormatter.ofPattern(pat)
						.format(Instant.ofEpochMilli(l(a[0])).atZone(ZoneId.systemDefault()));
			} catch (IllegalArgumentException e) {
				throw VextentException.runtime("Invalid time pattern '" + pat + "'",
						"Example: yyyy-MM-dd HH:mm:ss");
			}
		}, Param.of("millis", I), Param.opt("pattern", T, null));
		
		// With no argument a random UUID is made. Otherwise the text is converted with `Conv`, and
		// a failed conversion gives null.
		r.function("uuid", Types.UUID, (f, a) -> a[0] == null ? java.util.UUID.randomUUID()
				: Conv.to(Types.UUID, a[0]) == Conv.FAIL ? null : Conv.to(Types.UUID, a[0]),
				Param.opt("text", T, null));
		
		// Timespans hold milliseconds, rounded: `seconds(1.5)` gives 1500 ms, and `ticks(3)` gives
		// 150 ms at 50 ms per tick.
		r.function("seconds", Types.TIMESPAN, (f, a) -> new Timespan(Math.round(d(a[0]) * 1000)), Param.of("n", N));
		r.function("minutes", Types.TIMESPAN, (f, a) -> new Timespan(Math.round(d(a[0]) * 60_000)), Param.of("n", N));
		r.function("ticks", Types.TIMESPAN, (f, a) -> new Timespan(Math.round(d(a[0]) * 50)), Param.of("n", N));
		// Dividing by 1000.0 keeps fractions: 1500 ms gives 1.5.
		r.function("toSeconds", N, (f, a) -> ((Timespan) a[0]).millis() / 1000.0, Param.of("span", Types.TIMESPAN));
	}
}
