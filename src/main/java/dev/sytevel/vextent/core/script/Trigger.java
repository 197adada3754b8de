/*
 * Base of the script's triggers, holding the owning script, label, line and per-trigger stats, and
 * answering Origin by reading the script's shared task counter and active flag.
 */
package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.run.Origin;
import dev.sytevel.vextent.core.run.Stats;

import java.util.concurrent.atomic.AtomicInteger;

/** Common parts of triggers: script, label, metrics and whether still loaded. */
public abstract class Trigger implements Origin {
	public final CompiledScript script;
	public final String label;
	public final Stats stats = new Stats();
	public final int line;

	protected Trigger(CompiledScript s, String label, int line) {
		this.script = s;
		this.label = label;
		this.line = line;
	}

	@Override public String scriptName() { return script.name; }
	@Override public String label() { return label; }
	@Override public Stats stats() { return stats; }
	/**
	 * The script's own counter, so all its triggers count against one per-script task limit.
	 */
	@Override public AtomicInteger tasks() { return script.tasks; }
	/**
	 * Turns false once the script is deactivated, before its bindings are removed.
	 */
	@Override public boolean isActive() { return script.active; }
}
