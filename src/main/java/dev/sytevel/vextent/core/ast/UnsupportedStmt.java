package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.run.Platform;

/** Unsupported syntax, kept as a statement that only warns once so the rest of the script still runs. */
public final class UnsupportedStmt extends Stmt {
    private final String text, reason;
    /**
     * The flag belongs to this statement instance, so it warns once in total, not once per run.
     */
    private boolean warned;
    public UnsupportedStmt(String text, String reason) { this.text = text; this.reason = reason; }
    @Override public void exec(Frame f) {
        if (!warned) {
            // The flag is set before logging, so the warning is not repeated if logging throws.
            warned = true;
            f.engine.platform.log(Platform.Level.WARN,
                "[Vextent] Skipped unsupported syntax at " + pos + ": " + text + " (" + reason + ")");
        }
    }
}
