/*
 * Runs a loop by turning its source into an iterator of [key, value] pairs and pushing a
 * LoopCursor onto the frame. The frame then pulls statements from the cursor. Each time the body
 * is used up, the cursor takes the next pair, binds it to the value and key slots, and starts the
 * body again, until the pairs run out.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Cursor;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/** Iterates a collection or map. Creates its cursor once, then refills it per iteration. */
public final class LoopStmt extends Stmt {
    private final Expr source;
    /**
     * Local slot indices for the element and its key; a negative index leaves that variable
     * unbound.
     */
    private final int valueSlot, keySlot;
    private final Stmt[] body;

    public LoopStmt(Expr source, int valueSlot, int keySlot, Stmt[] body) {
        this.source = source;
        this.valueSlot = valueSlot;
        this.keySlot = keySlot;
        this.body = body;
    }

    @Override public void exec(Frame f) {
        Iterator<Object[]> it;
        // A wildcard variable supplies its own pairs instead of being evaluated to one value.
        if (source instanceof VarExpr v && v.wildcard) {
            it = v.entries(f);
        } else {
            it = entries(source.eval(f));
        }
        f.push(new LoopCursor(it, f, body, valueSlot, keySlot));
    }

    private static Iterator<Object[]> entries(final Object o) {
        if (o == null) return Collections.emptyIterator();
        if (o instanceof Map<?, ?> m) {
            // The entries are copied first, so the loop walks the entries present at the start
            // even if the body adds or removes keys.
            final Iterator<? extends Map.Entry<?, ?>> i = new ArrayList<>(m.entrySet()).iterator();
            return new Iterator<Object[]>() {
                public boolean hasNext() { return i.hasNext(); }
                public Object[] next() { var e = i.next(); return new Object[]{e.getKey(), e.getValue()}; }
            };
        }
        final Iterator<Object> base = Values.iterator(o);
        return new Iterator<Object[]>() {
            // Non-map values get 1-based positions as keys: the first element yields [1, element].
            long n = 0L;
            public boolean hasNext() { return base.hasNext(); }
            public Object[] next() { return new Object[]{++n, base.next()}; }
        };
    }

    static final class LoopCursor extends Cursor {
        private final Iterator<Object[]> it;
        private final Stmt[] body;
        private final int valueSlot, keySlot;
        private int idx;
        private long count;

        LoopCursor(Iterator<Object[]> it, Frame f, Stmt[] body, int valueSlot, int keySlot) {
            this.it = it;
            this.body = body;
            this.valueSlot = valueSlot;
            this.keySlot = keySlot;
            this.idx = body.length;        // triggers a pull on the first call
        }

        @Override public boolean isLoop() { return true; }
        /**
         * Moving to the end of the body makes the next call pull the following item.
         */
        @Override public void rewindToEnd() { idx = body.length; }

        @Override public Stmt next(Frame f) {
            if (idx < body.length) return body[idx++];
            if (!it.hasNext()) return null;
            // count is raised before the check, so with a limit of 1000 the 1001st item throws.
            if (++count > f.engine.settings.maxLoopIterations) {
                throw VextentException.limit("Loop exceeded " + f.engine.settings.maxLoopIterations + " iterations",
                    "Raise security.max-loop-iterations if this is intended, or process the data in smaller batches with 'wait'.");
            }
            // Every 64th item (counts 64, 128 and so on) also calls f.step().
            if ((count & 63) == 0) f.step();
            Object[] kv = it.next();
            if (valueSlot >= 0) f.locals[valueSlot] = kv[1];
            if (keySlot >= 0) f.locals[keySlot] = kv[0];
            idx = 0;
            return body[idx++];
        }
    }
}
