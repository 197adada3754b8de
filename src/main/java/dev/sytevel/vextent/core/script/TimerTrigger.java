package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.ast.BlockCursor;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.run.Frame;

/**
 * A timer: a fixed period, a cron expression, or a daily time.
 * <p>
 * Periodic timers are scheduled as normal Vextent tasks (see
 * {@link ScriptManager}), so the task limit and the stop-method apply.
 */
public final class TimerTrigger extends Trigger {

	public enum Kind { EVERY, CRON, DAILY }

	public final Kind kind;
	/** only for {@code every} */
	public final long periodTicks;
	public final boolean async;
	/** only for {@code cron} */
	public final CronExpr cron;
	/** only for {@code daily} */
	public final int hour, minute;

	/**
	 * body and scopeSize are passed to a new Frame on every run().
	 */
	public final Stmt[] body;
	public final int scopeSize;

	public TimerTrigger(CompiledScript s, String label, int line, Kind kind, long period, boolean async,
			CronExpr cron, int hour, int minute, Stmt[] body, int scopeSize) {
		super(s, label, line);
		this.kind = kind;
		this.periodTicks = period;
		this.async = async;
		this.cron = cron;
		this.hour = hour;
		this.minute = minute;
		this.body = body;
		this.scopeSize = scopeSize;
	}

	/** Run the trigger. Called on the main thread (or asynchronously). */
	public void run() {
		// Each run gets a new frame, so runs do not share local variables.
		Frame f = new Frame(script.engine, this, scopeSize);
		// With the engine's asyncEnabled setting off, the timer runs on the main thread, and so
		// does its frame.
		f.async = async && script.engine.settings.asyncEnabled;
		f.push(new BlockCursor(body));
		script.engine.fire(f);
	}
}
