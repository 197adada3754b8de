package dev.sytevel.vextent.core.error;

/** A file location used to render {@code File / Line / Column} in diagnostics. */
public record Pos(String file, int line, int col) {

    /**
     * A line or column of 0 means unknown, and the formatter omits it.
     */
    public static final Pos NONE = new Pos("?", 0, 0);

    public Pos withCol(int c) { return new Pos(file, line, c); }

    /**
     * The column is omitted when it is 0, for example "file:3".
     */
    @Override public String toString() { return file + ":" + line + (col > 0 ? ":" + col : ""); }
}
