package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.ast.BlockCursor;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.run.Frame;

/** A lifecycle block such as {@code on load} or {@code on unload}. */
public final class LifecycleTrigger extends Trigger {
  public final Stmt[] body;
  public final int scopeSize;

  public LifecycleTrigger(CompiledScript script, String label, int line, Stmt[] body, int scopeSize) {
    super(script, label, line);
    this.body = body;
    this.scopeSize = scopeSize;
  }

  /** Runs this lifecycle block. */
  public void fire() {
    // The frame carries neither an event nor command data. It is handed to the engine the same way
    // event and command triggers are.
    Frame f = new Frame(script.engine, this, scopeSize);
    f.push(new BlockCursor(body));
    script.engine.fire(f);
  }
}
