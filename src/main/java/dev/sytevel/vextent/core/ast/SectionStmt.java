package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.SectionDef;

/** A registered section. The handler decides how (and whether) to run its body. */
public final class SectionStmt extends Stmt {
    private final SectionDef def;
    private final Expr[] slots;
    private final Stmt[] body;

    public SectionStmt(SectionDef d, Expr[] s, Stmt[] b) {
        def = d; slots = s; body = b;
    }

    /**
     * The body is not run here. The handler alone decides when and how often it runs, if at all.
     */
    @Override public void exec(Frame f) { def.handler.run(f, slots, body); }
}
