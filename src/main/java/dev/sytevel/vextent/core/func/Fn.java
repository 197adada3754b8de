package dev.sytevel.vextent.core.func;

import dev.sytevel.vextent.core.ast.BlockCursor;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.run.Machine;
import dev.sytevel.vextent.core.run.Origin;
import dev.sytevel.vextent.core.run.Stats;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

/**
 * A function overload. Either source-compiled ({@link #body}) or native ({@link #nat}).
 *
 * <p>Source functions run on a fresh {@link Frame} that inherits the caller's depth,
 * async flag and deadline.
 */
public final class Fn {

	public final String namespace; // "" when no namespace is given
	public final String name;
	public final Param[] params;
	public final Type returnType; // null = Void
	public final boolean returnPlural;
	/** Null for native (compiled-in) functions. */
	public Stmt[] body;
	public int scopeSize;
	/** Native implementation, or null for a source function. */
	public Impl nat;
	public boolean async;
	public boolean local; // script-local
	public Origin origin;
	public String owner = "core";
	public Pos pos; // definition site, attached to errors
	public String doc;

	/** Per-function execution statistics. */
	public final Stats stats = new Stats();

	public Fn(String ns, String name, Param[] params, Type ret, boolean retPlural) {
		this.namespace = ns == null ? "" : ns;
		this.name = name;
		this.params = params;
		this.returnType = ret;
		this.returnPlural = retPlural;
	}

	/**
	 * Native functions have no namespace and never return a plural.
	 */
	public static Fn nat(String name, Type ret, Impl impl, Param... params) {
		Fn f = new Fn("", name, params, ret, false);
		f.nat = impl;
		return f;
	}

	/** Qualified name, as written in source (e.g. {@code std.math}). */
	public String qualified() {
		return namespace.isEmpty() ? name : namespace + "." + name;
	}

	/** Number of required (non-optional) parameters. */
	public int required() {
		int r = 0;
		for (Param p : params)
			if (!p.optional()) r++;
		return r;
	}

	public boolean variadic() {
		return params.length > 0 && params[params.length - 1].variadic();
	}

	public boolean acceptsArity (int n) {
		// Rest and defaulted parameters are not required, so a variadic function accepts any count
		// at or above required().
		return n >= required() && (variadic() || n <= params.length);
	}

	/** Human-readable signature for docs and errors. */
	public String signature() {
		StringBuilder sb = new StringBuilder(qualified()).append('(');
		for (int i = 0; i < params.length; i++) {
			if (i > 0) sb.append(", ");
			Param p = params[i];
			sb.append(p.name()).append(": ").append(p.plural() ? p.type().plural : p.type().name);
			if (p.def() != null) sb.append(" = ...");
			if (p.variadic()) sb.append("...");
		}
		sb.append(')');
		if (returnType != null) sb.append(" -> ").append(returnPlural ? returnType.plural : returnType.name);
		return sb.toString();
	}

	/** Invoke synchronously; missing arguments take their defaults and are coerced to the parameter types. */
	public Object invoke(Frame caller, Object[] args) {
		Engine e = caller.engine;
		boolean prof = e.settings.profiling;
		// Time is read only when profiling is on; the finally block records it on both success and
		// failure.
		long t0 = prof ? System.nanoTime() : 0;
		try {
			if (nat != null) {
				// Fill defaults, then coerce each argument.
				Object[] a = new Object[params.length];
				for (int i = 0; i < params.length; i++) {
					Param p = params[i];
					Object v = i < args.length ? args[i] : null;
					// Native defaults are evaluated in the caller's frame.
					if (v == null && p.def() != null) v = p.def().eval(caller);
					// ANY non-plural parameters pass through uncoerced.
					a[i] = p.type() == Types.ANY && !p.plural() ? v : Conv.coerce(p.type(), p.plural(), v, null);
					// Plural parameters are exempt from this null check.
					if (a[i] == null && !p.optional() && !p.plural())
						throw VextentException.runtime("Missing value for parameter '" + p.name() + "' of " + qualified() + "().", null);
				}
				return nat.call(caller, a);
			}

			// Source function -> a fresh frame inheriting the caller's async flag and deadline.
			int depth = caller.depth + 1;
			// The depth limit is checked before a frame is created, so the limit is never
			// exceeded.
			if (depth > e.settings.maxRecursionDepth)
				throw VextentException.limit("Function recursion deeper than " + e.settings.maxRecursionDepth + " calls in " + qualified() + "()", "Check the base case of your recursion, or raise security.max-recursion-depth.");

			Frame fr = new Frame(e, origin, scopeSize);
			fr.inFunction = true;
			fr.depth = depth;
			fr.async = caller.async;
			fr.deadline = caller.deadline;

			for (int i = 0; i < params.length; i++) {
				Param p = params[i];
				Object v = i < args.length ? args[i] : null;
				// Defaults are evaluated in the new frame after earlier parameters are stored, so
				// a default can read earlier parameters.
				if (v == null && p.def() != null) v = p.def().eval(fr);
				if (!(p.type() == Types.ANY && !p.plural())) v = Conv.coerce(p.type(), p.plural(), v, null);
				fr.locals[p.slot()] = v;
			}
			fr.push(new BlockCursor(body));
			Machine.exec(fr);

			Object r = fr.result;
			// Coerce the return to the declared type.
			if (returnType != null && r != null) r = Conv.coerce(returnType, returnPlural, r, null);
			return r;
		} catch (VextentException ex) {
			// Each enclosing function counts the error again as it passes up. Only the innermost
			// function with a known position sets it.
			stats.errors.increment();
			// Attach this function's definition site if the error has no position yet.
			if (ex.pos == null && pos != null) ex.at(pos);
			throw ex;
		} finally {
			if (prof) stats.record(System.nanoTime() - t0);
		}
	}

	@FunctionalInterface
	public interface Impl {
		Object call (Frame caller, Object[] args);
	}
}
