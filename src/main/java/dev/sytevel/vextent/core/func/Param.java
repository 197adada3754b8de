/*
 * Holds one function parameter, with factories for plain, list, defaulted and rest shapes, each
 * using slot 0; Fn counts optional parameters when checking arity and missing values.
 */
package dev.sytevel.vextent.core.func;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.ast.Literal;
import dev.sytevel.vextent.core.value.Type;

/** A function parameter: name, type, plurality, optional default, and frame slot. */
public record Param(String name, Type type, boolean plural, Expr def, int slot, boolean variadic) {

	public static Param of(String name, Type t) { return new Param(name, t, false, null, 0, false); }

	public static Param list(String name, Type t) { return new Param(name, t, true, null, 0, false); }

	/**
	 * The default is wrapped as a Literal, so Fn.invoke evaluates it whenever the argument is
	 * null.
	 */
	public static Param opt(String name, Type t, Object dflt) { return new Param(name, t, false, new Literal(dflt), 0, false); }

	public static Param rest(String name, Type t) { return new Param(name, t, true, null, 0, true); }

	public boolean optional() { return def != null || variadic; }
}
