/*
 * Fixed categories attached to each diagnostic. Each has a readable label that is printed after
 * "Category:" when a diagnostic is formatted.
 */
package dev.sytevel.vextent.core.error;

/** The fixed set of categories every message carries. */
public enum ErrorCategory {
    SYNTAX("Syntax"),
    NAME("Unknown name"),
    TYPE("Type"),
    RUNTIME("Runtime"),
    LIMIT("Limit"),
    THREAD("Thread safety"),
    STORAGE("Storage"),
    COMPAT("Skript compatibility"),
    SECURITY("Security"),
    INTERNAL("Internal");

    public final String label;
    ErrorCategory(String label) { this.label = label; }
}
