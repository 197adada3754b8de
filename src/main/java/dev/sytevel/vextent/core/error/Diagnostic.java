/*
 * Immutable record of one script message, built through factories for errors and warnings, or from
 * a thrown exception.
 */
package dev.sytevel.vextent.core.error;

/** A diagnostic: severity, category, position, message and hint. */
public record Diagnostic(Severity severity, ErrorCategory category, Pos pos, String message, String hint) {

    public enum Severity { ERROR, WARNING, INFO }

    public static Diagnostic error(ErrorCategory c, Pos p, String msg, String hint) {
        return new Diagnostic(Severity.ERROR, c, p, msg, hint);
    }

    public static Diagnostic warn(ErrorCategory c, Pos p, String msg, String hint) {
        return new Diagnostic(Severity.WARNING, c, p, msg, hint);
    }

    public static Diagnostic of(VextentException e) {
        // An exception without a position gets Pos.NONE, so formatters can compare against it
        // instead of null.
        return error(e.category, e.pos == null ? Pos.NONE : e.pos, e.getMessage(), e.hint);
    }

    public boolean isError() { return severity == Severity.ERROR; }
}
