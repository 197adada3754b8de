/*
 * Hands out the body's statements one per call to next, advancing idx, and returns null once all
 * have been handed out.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Cursor;
import dev.sytevel.vextent.core.run.Frame;

/** Runs a fixed statement body once (if/else bodies). */
public final class BlockCursor extends Cursor {
    private final Stmt[] body;
    private int idx;

    public BlockCursor(Stmt[] body) {
        this.body = body;
    }

    @Override
    public Stmt next(Frame f) {
        return idx < body.length ? body[idx++] : null;
    }
}
