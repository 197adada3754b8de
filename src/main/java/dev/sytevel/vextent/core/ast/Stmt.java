package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.run.Frame;

public abstract class Stmt {
    public Pos pos;
    /** Execute this statement. Compound statements push cursors; simple ones do their work and return. */
    public abstract void exec(Frame f);
    /**
     * Returns this so a position can be attached while the statement is being built.
     */
    public Stmt at(Pos p) { this.pos = p; return this; }
}
