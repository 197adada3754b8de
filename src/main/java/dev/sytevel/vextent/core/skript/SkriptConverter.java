package dev.sytevel.vextent.core.skript;

import dev.sytevel.vextent.core.error.Diagnostic;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.parse.ScriptParser;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.script.CompiledScript;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts a Skript into a Vextent script — automatically where possible, and with every
 * construct that cannot be converted commented out and <b>marked</b> rather than dropped.
 *
 * <p>Lines that the Vextent parser flags are commented out together with their indented body
 * and preceded by a {@code [vextent]} note that quotes the parser's own diagnostic. The whole
 * converted file is then checked through the real Vextent parser in strict mode, and any
 * remaining errors are reported.
 */
public final class SkriptConverter {

    /** A conversion's output with a per-concern account of what happened. */
    public record Result(List<String> lines, List<Diagnostic> warnings, List<Diagnostic> errors,
                         int commentedOut) {
        /**
         * Translator notes are included in warnings, so any converted option or variable problem
         * makes this false.
         */
        public boolean clean() { return warnings.isEmpty() && errors.isEmpty(); }
    }

    private SkriptConverter() {}

    private static int indent(String s) { int i = 0; while (i < s.length() && s.charAt(i) == ' ') i++; return i; }

    /**
     * Translates the Skript source, marks what the parser cannot accept, and validates the
     * result through the real parser.
     */
    public static Result convert(Engine engine, String fileName, List<String> skript) {
        SkriptTranslator.Translation t = SkriptTranslator.translate(skript, fileName + ".sk");
        List<String> out = new ArrayList<>(t.lines());
        List<Diagnostic> warnings = new ArrayList<>(t.notes());

        // Validate the converted file with the real parser. Leniently, so unsupported lines are
        // gathered as diagnostics instead of aborting the whole conversion.
        CompiledScript probe = ScriptParser.parse(engine, fileName, fileName + ".sk", null, out, "", true);

        // Group every compatibility note and error by its line, bottom-up (so inserting a note
        // line never shifts a line still to be processed).
        TreeMap<Integer, String> bad = new TreeMap<>(Comparator.reverseOrder());
        for (Diagnostic d : probe.diagnostics) {
            warnings.add(d);
            // Only diagnostics with a real 1-based line are kept, either COMPAT notes or errors.
            // putIfAbsent keeps the first message seen for a line.
            if (d.pos() != null && d.pos().line() > 0 && d.category() == ErrorCategory.COMPAT) {
                bad.putIfAbsent(d.pos().line(), d.message());
            } else if (d.pos() != null && d.pos().line() > 0 && d.isError()) {
                bad.putIfAbsent(d.pos().line(), d.message());
            }
        }

        int commented = 0;
        for (Map.Entry<Integer, String> e : bad.entrySet()) {
            // Positions are 1-based; out is 0-based. Lines past the end of out are ignored.
            int start = e.getKey() - 1;
            if (start < 0 || start >= out.size()) continue;
            String first = out.get(start);
            if (first.stripLeading().startsWith("#")) continue; // already commented out
            int ind = indent(first);
            // Comment out the whole offending section (the construct and its indented body).
            int end = start + 1;
            while (end < out.size() && (out.get(end).isBlank() || indent(out.get(end)) > ind)) end++;
            for (int k = start; k < end; k++) {
                String ln = out.get(k);
                if (ln.isBlank() || ln.stripLeading().startsWith("#")) continue;
                // Every marker sits at the header's column, e.g. with ind 4, "        foo" becomes
                // "    #     foo". Blank and already-commented lines are left as is and not
                // counted.
                out.set(k, ln.substring(0, ind) + "# " + ln.substring(ind));
                commented++;
            }
            String msg = e.getValue()
                    .replace("Skipped unsupported Skript section: ", "")
                    .replace("Unsupported syntax skipped: ", "");
            // The note goes directly above the header at the same indent. Only lines below shift,
            // and those were handled earlier in the bottom-up order.
            out.add(start, " ".repeat(ind) + "# [vextent] not converted: " + msg);
        }

        // Parse the result strictly and report whatever errors remain.
        List<Diagnostic> errors = new ArrayList<>();
        CompiledScript real = ScriptParser.parse(engine, fileName, fileName + ".vxt", null, out, "", false);
        for (var d : real.diagnostics) if (d.isError()) errors.add(d);

        List<String> finalLines = new ArrayList<>();
        // Diagnostics in errors were taken before this header was added. Their line numbers index
        // out, one less than in the returned lines.
        finalLines.add("# Converted from " + fileName + ".sk by Vextent. Review the lines marked '[vextent]' before using this script.");
        finalLines.addAll(out);
        return new Result(finalLines, warnings, errors, commented);
    }
}
