package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Cursor;
import dev.sytevel.vextent.core.run.Frame;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Runs a guarded body and, on a script error, swaps to the handler and binds the error variable. */
public final class TryCursor extends Cursor {
    private Stmt[] cur;
    private final Stmt[] handler;
    private final int errSlot;
    private int idx;
    public boolean handling;

    TryCursor(Stmt[] body, Stmt[] handler, int slot) {
        this.cur = body;
        this.handler = handler;
        this.errSlot = slot;
    }

    /**
     * After catchError swaps cur, this same method walks the handler.
     */
    @Override public Stmt next(Frame f) { return idx < cur.length ? cur[idx++] : null; }

    /** Swap into the handler and bind the error details as a map, if an error variable is declared. */
    public void catchError(Frame f, VextentException e) {
        handling = true;
        cur = handler;
        idx = 0;
        // A negative slot means no error variable was declared.
        if (errSlot >= 0) {
            Map<Object, Object> m = new LinkedHashMap<>();
            m.put("message", e.getMessage());
            // Category names are lowercased with Locale.ROOT so the result does not depend on the
            // system locale.
            m.put("category", e.category.name().toLowerCase(Locale.ROOT));
            // Line is 0 when the error has no position.
            m.put("line", e.pos == null ? 0L : (long) e.pos.line());
            // A missing hint becomes an empty string, so the map never holds null.
            m.put("hint", e.hint == null ? "" : e.hint);
            f.locals[errSlot] = m;
        }
    }
}
