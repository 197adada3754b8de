/*
 * Runs a frame by repeatedly asking the top cursor on its stack for the next statement and
 * executing it. A cursor that reports it is finished is popped, unless it has already changed the
 * stack itself. Errors from a cursor or a statement are tagged with a position and routed to the
 * nearest try cursor through Frame.handle; if there is none they are thrown to the caller. The
 * loop returns when the stack is empty or a statement has suspended the frame.
 */
package dev.sytevel.vextent.core.run;

import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.VextentException;

/** The run loop: executes open cursors until they are done, a {@code wait} suspends the frame, or an error escapes. */
public final class Machine {

    private Machine() {}

    public static void exec(Frame f) {
        while (f.sp > 0) {
            Cursor c = f.stack[f.sp - 1];
            Stmt s;
            try {
                s = c.next(f);
            } catch (VextentException e) {
                // A loop's limit or condition failed: tag it with the statement that ran last.
                if (f.current != null) e.at(f.current.pos);
                // When handled, the stack has been cut back to the try cursor, so the loop simply
                // continues from there.
                if (!f.handle(e)) throw e;
                continue;
            }
            if (s == null) {
                // next may have pushed or popped cursors, so c is removed only while it is still
                // on top.
                if (f.sp > 0 && f.stack[f.sp - 1] == c) f.stack[--f.sp] = null;
                continue;
            }
            // Recorded before execution so a failure in the next cursor call can be tagged with
            // this statement.
            f.current = s;
            try {
                s.exec(f);
            } catch (VextentException e) {
                e.at(s.pos);
                if (!f.handle(e)) throw e;
            } catch (StackOverflowError so) {
                VextentException e = VextentException.limit("Stack overflow while executing the script",
                        "A function probably calls itself without end. Check recursion in your functions.").at(s.pos);
                if (!f.handle(e)) throw e;
            } catch (RuntimeException e) {
                VextentException w = new VextentException(ErrorCategory.INTERNAL,
                        "Internal error: " + e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""),
                        s.pos, "This is probably a bug in Vextent or an extension. Enable debug mode to see the Java stack trace.", e);
                if (!f.handle(w)) throw w;
            }
            // Checked after handled errors too; the stack is left in place for a later
            // continuation.
            if (f.suspended) return;
        }
    }
}
