package dev.sytevel.vextent.core.ast;

/** How a {@code change} updates its target. */
public enum ChangeMode {
    /**
     * Each target decides what a mode means. Several targets treat DELETE, CLEAR and RESET alike.
     */
    SET, ADD, REMOVE, DELETE, CLEAR, RESET
}
