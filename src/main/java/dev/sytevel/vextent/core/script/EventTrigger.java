package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.ast.BlockCursor;
import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.EventDef;

/** An {@code on <event>} trigger: a resolved event, optional filter expressions, and a body. */
public final class EventTrigger extends Trigger {

  public final EventDef def;
  /** Filter argument expressions in the event's declared order, or empty. */
  public final Expr[] filterArgs;

  public final Stmt[] body;
  public final int scopeSize;
  public final String priority;
  public final boolean ignoreCancelled;

  /**
   * Filter arguments pre-evaluated when they are all constants, or null when any is dynamic, so
   * dispatch needs no scratch frame.
   */
  private final Object[] constArgs;

  public EventTrigger(
      CompiledScript script,
      String label,
      int line,
      EventDef def,
      Expr[] filterArgs,
      Stmt[] body,
      int scopeSize,
      String priority,
      boolean ignoreCancelled) {
    super(script, label, line);
    this.def = def;
    this.filterArgs = filterArgs;
    this.body = body;
    this.scopeSize = scopeSize;
    this.priority = priority;
    this.ignoreCancelled = ignoreCancelled;
    boolean allConst = true;
    for (Expr a : filterArgs) {
      // A null filter argument counts as constant.
      if (a != null && !a.isConstant()) {
        allConst = false;
      }
    }
    if (allConst) {
      constArgs = new Object[filterArgs.length];
      for (int i = 0; i < constArgs.length; i++) {
        // Evaluated once here with no frame, so a constant expression must not touch its frame.
        constArgs[i] = filterArgs[i] == null ? null : filterArgs[i].eval(null);
      }
    } else {
      constArgs = null;
    }
  }

  /** Runs the trigger for the given event if its filter accepts it. */
  public void dispatch(Object event) {
    Engine engine = script.engine;
    if (def.filter != null && filterArgs.length > 0) {
      // The constant array is shared by every dispatch, so a filter must not modify it.
      Object[] args = constArgs;
      if (args == null) {
        // Dynamic filter: evaluate the arguments in a scratch frame.
        Frame tmp = new Frame(engine, this, scopeSize);
        tmp.event = event;
        args = new Object[filterArgs.length];
        try {
          for (int i = 0; i < args.length; i++) {
            args[i] = filterArgs[i] == null ? null : filterArgs[i].eval(tmp);
          }
        } catch (VextentException ex) {
          // Only VextentException is caught here. It is reported at the trigger's line, column 0,
          // and that event is skipped.
          engine.report(ex.at(new Pos(script.file, line, 0)), this);
          return;
        }
      }
      if (!def.filter.test(event, args)) {
        return;
      }
    } else if (def.filter != null && !def.filter.test(event, new Object[0])) {
      // A filter without arguments is still tested.
      return;
    }
    // Only events that pass the filter are counted.
    engine.profiler.event(def.id);
    Frame f = new Frame(engine, this, scopeSize);
    f.event = event;
    f.push(new BlockCursor(body));
    engine.fire(f);
  }
}
