package dev.sytevel.vextent.core.run;

import dev.sytevel.vextent.core.ast.BlockCursor;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.ast.TryCursor;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.vars.VarNode;

import java.util.Arrays;

/**
 * The complete state of one running script chain: cursor stack, locals, event data and limits. A {@code wait}
 * mid-script just leaves the whole frame as it is and a later tick picks it up.
 */
public final class Frame {

    public final Engine engine;
    public final Origin origin;
    public Object[] locals;          // VarNode|Object per resolved slot
    public Object event;
    public Object extra;
    public Object result;            // return value slot
    public boolean async;
    public boolean inFunction;       // 'wait' is not allowed down here
    public boolean suspended;
    public int depth;
    public long deadline;            // wall-clock limit, 0 = none
    public long taskId;
    public Stmt current;             // statement being executed, for error context
    /**
     * Starts at 8 cursors and doubles when full.
     */
    public Cursor[] stack = new Cursor[8];
    public int sp;

    public Frame(Engine engine, Origin origin, int scopeSize) {
        this.engine = engine;
        this.origin = origin;
        // Always at least one slot, even for an empty scope.
        this.locals = new Object[Math.max(scopeSize, 1)];
        // A frame created off the main thread is async by default.
        this.async = !engine.platform.isMainThread();
    }

    public void push(Cursor c) {
        // Doubling: 8, then 16, then 32 slots.
        if (sp == stack.length) stack = Arrays.copyOf(stack, sp * 2);
        stack[sp++] = c;
    }

    /**
     * Clearing the slots lets popped cursors be collected; Machine.exec ends once sp is 0.
     */
    public void stop() {
        while (sp > 0) stack[--sp] = null;
    }

    /** Pops up to and including the nearest loop cursor, then stops: {@code break}. */
    public void breakLoop() {
        // The loop cursor itself is popped too, so the loop ends.
        while (sp > 0) {
            Cursor c = stack[--sp];
            stack[sp] = null;
            if (c.isLoop()) return;
        }
        throw VextentException.runtime("'break' used outside of a loop", "Place 'break' inside a loop block.");
    }

    /** Rewinds the nearest loop: {@code continue}. */
    public void continueLoop() {
        // The loop cursor stays on the stack; only the cursors nested inside it are dropped.
        while (sp > 0) {
            Cursor c = stack[sp - 1];
            if (c.isLoop()) {
                c.rewindToEnd();
                return;
            }
            stack[--sp] = null;
        }
        throw VextentException.runtime("'continue' used outside of a loop", "Place 'continue' inside a loop block.");
    }

    /** Hard wall-clock limit check. */
    public void step() {
        // A deadline of 0 disables the check.
        if (deadline != 0 && System.nanoTime() > deadline) {
            throw VextentException.limit("Script ran longer than " + engine.settings.maxExecutionMillis
                            + " ms without finishing",
                    "Split the work across ticks with 'wait' or move it into an 'async:' block. "
                            + "The limit is security.max-execution-ms.");
        }
    }

    /** Creates a child frame that runs the given body. Variable nodes among the locals are copied. */
    public Frame fork(Stmt[] body, boolean async) {
        Frame c = new Frame(engine, origin, locals.length);
        c.async = async;
        c.event = event;
        c.extra = extra;
        c.taskId = taskId;
        c.inFunction = inFunction;
        c.depth = depth;
        // Variable nodes are copied per slot; other locals are shared by reference with the
        // parent.
        for (int i = 0; i < locals.length; i++) {
            Object o = locals[i];
            c.locals[i] = o instanceof VarNode n ? n.copy() : o;
        }
        // The child's only cursor is the forked body.
        c.push(new BlockCursor(body));
        return c;
    }

    /** Routes a runtime error to the nearest {@code try:} cursor, if any. */
    public boolean handle(VextentException e) {
        for (int i = sp - 1; i >= 0; i--) {
            Cursor c = stack[i];
            // A try cursor that is already running its error branch is skipped, so an error inside
            // it goes to an outer try.
            if (c instanceof TryCursor t && !t.handling) {
                // Cursors above the try are dropped, so the try is now on top of the stack.
                for (int j = sp - 1; j > i; j--) stack[j] = null;
                sp = i + 1;
                t.catchError(this, e);
                return true;
            }
        }
        // No try on the stack; the run loop rethrows.
        return false;
    }

}
