/*
 * Describes an effect: its name, compiled pattern, handler and main-only flag are fixed at
 * construction, while owner (default "core") and doc stay writable.
 */
package dev.sytevel.vextent.core.syntax;

public final class EffectDef {
	public final String name;
	public final Pattern pattern;
	public final Handlers.EffectHandler handler;
	public final boolean mainOnly;
	
	public String owner = "core";
	public String doc;
	
	public EffectDef(String name, Pattern pattern, boolean mainOnly, Handlers.EffectHandler handler) {
		this.name = name;
		this.pattern = pattern;
		this.mainOnly = mainOnly;
		this.handler = handler;
	}
}
