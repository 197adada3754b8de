/*
 * Declares the functional interfaces behind registered syntax. Every handler receives the running
 * `Frame` and the expressions parsed from its pattern. `ChangeHandler` also gets the change mode
 * and value, and `SectionHandler` also gets the body statements.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.ast.ChangeMode;
import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.run.Frame;

/** Handler function signatures for syntax registration. */
public final class Handlers {
	private Handlers() {}
	
	@FunctionalInterface
	public interface EffectHandler {
		void run(Frame frame, Expr[] parsed);
	}
	
	@FunctionalInterface
	public interface ExprHandler {
		Object get(Frame frame, Expr[] parsed);
	}
	
	@FunctionalInterface
	public interface ChangeHandler {
		void change(Frame frame, Expr[] parsed, ChangeMode mode, Object value);
	}
	
	@FunctionalInterface
	public interface SectionHandler {
		void run(Frame frame, Expr[] parsed, Stmt[] body);
	}
}
