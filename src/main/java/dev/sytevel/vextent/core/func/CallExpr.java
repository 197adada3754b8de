package dev.sytevel.vextent.core.func;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.Suggest;

import java.util.ArrayList;
import java.util.List;

/**
 * A call evaluated in expression position. Overload resolution is cached per call-site
 * against the {@link FunctionTable} version.
 */
public final class CallExpr extends Expr {

	public final String name;
	private final String[] keys;
	private final Expr[] args;
	private final String[] argNames;

	/** Set true when this call is the whole statement, enabling async invocation. */
	public boolean statement;

	// Resolution cache, keyed on FunctionTable.version.
	private volatile Fn cached;
	private volatile int cachedVersion = -1;
	private volatile int[] cachedMap;
	/** True when only one overload exists for the resolved key. */
	private volatile boolean cachedOverloadStable;

	public CallExpr (String name, String[] keys, Expr[] args, String[] argNames) {
		this.name = name;
		this.keys = keys;
		this.args = args;
		this.argNames = argNames;
	}

	/** Whether any of this call-site's candidate keys is currently registered. */
	public boolean knownTo(FunctionTable t) {
		for (String k : keys)
			if (!t.lookup(k).isEmpty()) return true;
		return false;
	}

	public String[] keys() { return keys; }

	private Fn resolve(Frame f, Object[] values) {
		FunctionTable t = f.engine.functions;
		Fn c = cached;
		// Reuse the cached overload only when the table is unchanged and the key had a single
		// overload. With several overloads the argument values can change the winner, so
		// resolution runs on every call.
		if (c != null && cachedVersion == t.version && cachedOverloadStable) return c;

		// Try each candidate key in order; the first one with registered overloads wins.
		for (String k : keys) {
			List<Fn> cands = t.lookup(k);
			if (cands.isEmpty()) continue;
			Fn best = null;
			int bestScore = -1;
			int n = args.length;
			for (Fn fn : cands) {
				if (!fn.acceptsArity(n)) continue;
				// Exact arity scores 1 and each argument the parameter type accepts adds 2, so
				// type matches outweigh arity. Example: two accepted arguments give 1 + 2 + 2 = 5
				// on an exact two-parameter overload, but only 4 on a variadic one.
				int score = fn.params.length == n ? 1 : 0;
				if (values != null) {
					// Each value is scored against the parameter it will fill: positional ones in
					// order, named ones by name.
					int pos = 0;
					for (int i = 0; i < n; i++) {
						int p = -1;
						if (argNames == null || argNames[i] == null) p = pos++;
						else for (int j = 0; j < fn.params.length; j++) if (fn.params[j].name().equalsIgnoreCase(argNames[i])) p = j;
						if (p >= 0 && p < fn.params.length && values[i] != null && fn.params[p].type().accepts(values[i])) score += 2;
					}
				}
				// Strict comparison: on a tie the overload listed first wins.
				if (score > bestScore) {
					best = fn;
					bestScore = score;
				}
			}
			if (best == null) throw VextentException
				.runtime("No overload of " + name + "() accepts " + n + " argument" + (n == 1 ? "" : "s") + ".", "Available: " + describe(cands));
			cached = best;
			cachedVersion = t.version;
			cachedOverloadStable = cands.size() == 1;
			// The name map is built against the chosen overload; eval reads it right after
			// resolve.
			cachedMap = mapNames(best);
			return best;
		}
		throw new VextentException(ErrorCategory.NAME, "Unknown function '" + name + "'", pos, Suggest.hint(name, t.names()), null);
	}

	private String describe (List<Fn> l) {
		StringBuilder sb = new StringBuilder();
		for (Fn f : l) {
			if (sb.length() > 0) sb.append("; ");
			sb.append(f.signature());
		}
		return sb.toString();
	}

	private int[] mapNames (Fn fn) {
		// No names at all: a null map means argument i goes to parameter i.
		if (argNames == null) return null;
		int[] map = new int[args.length];
		int pos = 0;
		for (int i = 0; i < args.length; i++) {
			if (argNames[i] == null) {
				// Positional arguments take positions 0, 1, 2, ... in order, counted separately
				// from named ones.
				map[i] = pos++;
			} else {
				// Named argument -> find the parameter index by name.
				int idx = -1;
				for (int j = 0; j < fn.params.length; j++)
					if (fn.params[j].name().equalsIgnoreCase(argNames[i])) idx = j;
				if (idx < 0) throw VextentException
					.runtime("Function " + fn.qualified() + "() has no parameter named '" + argNames[i] + "'.", "Parameters: " + fn.signature());
				map[i] = idx;
			}
		}
		return map;
	}

	@Override
	public Object eval(Frame f) {
		// Evaluate arg expressions first, then resolve (so arg types can score overloads).
		Object[] vals = new Object[args.length];
		// All arguments are evaluated left to right before resolution, even if resolution then
		// fails.
		for (int i = 0; i < vals.length; i++)
			vals[i] = args[i].eval(f);

		// The overload and its name map are taken together, so another thread's resolve cannot
		// pair this overload with its own map.
		Fn fn;
		int[] map;
		synchronized (this) {
			fn = resolve(f, vals);
			map = cachedMap;
		}

		// Assemble into parameter order.
		Object[] a = new Object[fn.params.length];
		if (fn.variadic()) {
			int fixed = fn.params.length - 1;
			List<Object> rest = new ArrayList<>();
			for (int i = 0; i < vals.length; i++) {
				int p = map == null ? i : map[i];
				// Arguments mapped at or past the last parameter go into the rest list, in call
				// order.
				if (p >= fixed) rest.add(vals[i]);
				else a[p] = vals[i];
			}
			// The rest parameter always gets a list, empty when there are no extra arguments.
			a[fixed] = rest;
		} else {
			for (int i = 0; i < vals.length; i++)
				a[map == null ? i : map[i]] = vals[i];
		}

		if (fn.async) {
			// An async call has no value to give back, so it is only allowed as a whole statement;
			// it then yields null.
			if (!statement)
				throw VextentException.runtime("Async function " + fn.qualified() + "() cannot return a value to its caller.", "Call it as a statement, and use 'sync:' inside it to hand results back to the main thread.");
			f.engine.runAsyncFunction(fn, a, f);
			return null;
		}
		return fn.invoke(f, a);
	}
}
