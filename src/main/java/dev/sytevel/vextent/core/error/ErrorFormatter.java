package dev.sytevel.vextent.core.error;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.function.Function;

/**
 * Renders a {@link Diagnostic} into the standard block — category, file:line:col, a source
 * snippet with a caret, the message, a hint, and (debug) the original stack trace.
 */
public final class ErrorFormatter {

    private ErrorFormatter() {}

    /**
     * @param sources maps a file name to its lines (1-indexed via line[line-1]); may return null
     * @param debug   include the Java stack trace when a cause is present
     */
    public static String format(Diagnostic d, Function<String, List<String>> sources, boolean debug, Throwable cause) {
        StringBuilder sb = new StringBuilder();
        String title = d.severity() == Diagnostic.Severity.ERROR ? "Script error"
                : d.severity() == Diagnostic.Severity.WARNING ? "Script warning" : "Script note";

        sb.append("[Vextent] ").append(title).append("\n\n");
        Pos p = d.pos();
        // A null position or Pos.NONE prints no location, and a line or column of 0 is left out.
        if (p != null && p != Pos.NONE) {
            sb.append("File: ").append(p.file()).append('\n');
            if (p.line() > 0) sb.append("Line: ").append(p.line()).append('\n');
            if (p.col() > 0) sb.append("Column: ").append(p.col()).append('\n');
        }
        sb.append("Category: ").append(d.category().label).append("\n\n");
        sb.append(d.severity() == Diagnostic.Severity.ERROR ? "ERROR: "
                : d.severity() == Diagnostic.Severity.WARNING ? "WARNING: " : "NOTE: ")
          .append(d.message()).append("\n\n");

        if (p != null && p != Pos.NONE && p.line() > 0 && sources != null) {
            List<String> lines = sources.apply(p.file());
            // A line past the end of the file, or a null lines list, skips the snippet.
            if (lines != null && p.line() <= lines.size()) {
                int from = Math.max(1, p.line() - 1), to = Math.min(lines.size(), p.line() + 1);
                int w = String.valueOf(to).length();
                for (int i = from; i <= to; i++) {
                    sb.append(String.format("%" + w + "d | %s%n", i, lines.get(i - 1)));
                    if (i == p.line() && p.col() > 0) {
                        // Columns are 1-based: column 5 puts the caret after 4 spaces.
                        sb.append(" ".repeat(w)).append(" | ").append(" ".repeat(Math.max(0, p.col() - 1))).append("^\n");
                    }
                }
                sb.append('\n');
            }
        }
        if (d.hint() != null && !d.hint().isEmpty()) sb.append("Hint: ").append(d.hint()).append('\n');

        if (debug && cause != null) {
            sb.append("\nStack trace:\n");
            StringWriter sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        // This drops the blank lines left by the last section.
        return sb.toString().stripTrailing();
    }
}
