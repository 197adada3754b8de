package dev.sytevel.vextent.core.run;

import dev.sytevel.vextent.core.ast.Stmt;

/**
 * One position in a block being executed. The frame keeps a stack of these, so control flow is ordinary data
 * manipulation: {@code break} pops until a loop cursor, and a {@code wait} leaves the whole stack in place and
 * returns without blocking a thread.
 */
public abstract class Cursor {

    /** Next statement to run, or {@code null} when this block is finished. Implementations may push child cursors. */
    public abstract Stmt next(Frame f);

    /** True for loop cursors, the ones {@code break}/{@code continue} target. */
    public boolean isLoop() { return false; }

    /** Rewinds a loop so the next call to {@link #next} starts the next iteration. */
    public void rewindToEnd() {}
}
