package dev.sytevel.vextent.core.error;

/**
 * A script-level failure with position, category and an actionable hint.
 *
 * <p>Stack traces are not captured by default — the diagnostic carries the position instead.
 */
public class VextentException extends RuntimeException {

    /** Enable per-throwable Java stack capture. Useful when debugging engine internals. Off by default. */
    public static volatile boolean captureStacks = false;

    public final ErrorCategory category;
    /**
     * pos is left mutable so at() can attach a position after construction.
     */
    public Pos pos;
    public final String hint;

    public VextentException(ErrorCategory category, String message, Pos pos, String hint, Throwable cause) {
        // A stack trace is captured only if captureStacks is set when this is constructed.
        // Suppression stays enabled.
        super(message, cause, true, captureStacks);
        this.category = category;
        this.pos = pos;
        this.hint = hint;
    }

    public VextentException(ErrorCategory category, String message) {
        this(category, message, null, null, null);
    }

    public VextentException(ErrorCategory category, String message, String hint) {
        this(category, message, null, hint, null);
    }

    /** Attach a position once, if not already set. Returns this for {@code throw ...at(pos)}. */
    public VextentException at(Pos p) {
        // The first position wins, so a handler further out cannot overwrite a more precise one.
        if (pos == null) pos = p;
        return this;
    }

    public static VextentException syntax(String message, Pos pos, String hint) {
        // The remaining factories leave pos null, to be filled later through at().
        return new VextentException(ErrorCategory.SYNTAX, message, pos, hint, null);
    }

    public static VextentException type(String message, String hint) {
        return new VextentException(ErrorCategory.TYPE, message, null, hint, null);
    }

    public static VextentException runtime(String message) {
        return new VextentException(ErrorCategory.RUNTIME, message, null, null, null);
    }

    public static VextentException runtime(String message, String hint) {
        return new VextentException(ErrorCategory.RUNTIME, message, null, hint, null);
    }

    public static VextentException limit(String message, String hint) {
        return new VextentException(ErrorCategory.LIMIT, message, null, hint, null);
    }

    public static VextentException thread(String message, String hint) {
        return new VextentException(ErrorCategory.THREAD, message, null, hint, null);
    }
}
