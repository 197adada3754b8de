package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;

/** Something a set / add / remove / delete / clear / reset change can target. */
public interface Assignable {
    /**
     * The value is already evaluated, and it is null when the change has no operand.
     */
    void change(Frame f, ChangeMode mode, Object value);
}
