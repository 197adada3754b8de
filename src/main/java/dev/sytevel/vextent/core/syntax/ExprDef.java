/*
 * Defines a condition or an expression: its name, kind, pattern, result type and handler are fixed
 * at construction. An optional changer, the main-only flag and doc are set through chained methods
 * that return `this`, and owner defaults to "core".
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.value.Type;

public final class ExprDef {
	public enum Kind { CONDITION, EXPRESSION }
	
	public final String name;
	public final Kind kind;
	public final Pattern pattern;
	public final Type type;
	public final Handlers.ExprHandler handler;
	public Handlers.ChangeHandler changer;
	
	public boolean mainOnly;
	
	public String owner = "core";
	public String doc;
	
	public ExprDef(String name, Kind kind, Pattern pattern, Type type, Handlers.ExprHandler handler) {
		this.name = name;
		this.kind = kind;
		this.pattern = pattern;
		this.type = type;
		this.handler = handler;
	}
	
	public ExprDef changer(Handlers.ChangeHandler c) {
		this.changer = c;
		return this;
	}
	public ExprDef main() {
		this.mainOnly = true;
		return this;
	}
	public ExprDef doc(String text) {
		this.doc = text;
		return this;
	}
}
