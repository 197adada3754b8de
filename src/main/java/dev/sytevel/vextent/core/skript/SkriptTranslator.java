package dev.sytevel.vextent.core.skript;

import dev.sytevel.vextent.core.error.Diagnostic;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.Pos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic, line-oriented translation of common Skript syntax to Vextent.
 *
 * <p>Only <b>syntax</b> is rewritten: {@code options:} are resolved, {@code variables:} become an
 * {@code on load:} block, and a few high-frequency rewrites are applied below. Anything that
 * cannot be converted is commented out with a warning — never dropped silently.
 */
public final class SkriptTranslator {

    public record Translation(List<String> lines, List<Diagnostic> notes) {}

    private SkriptTranslator() {}

    private static int indent(String s) { int i = 0; while (i < s.length() && s.charAt(i) == ' ') i++; return i; }

    /** Indentation and trailing whitespace normalised (tabs become four spaces), block structure kept. */
    private static String normalize(String s) {
        int i = 0; StringBuilder ind = new StringBuilder();
        // Each tab counts as four spaces, e.g. "\t  foo  " becomes six spaces then "foo". The line
        // count is unchanged, so indices still match the Skript file.
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) { ind.append(s.charAt(i) == '\t' ? "    " : " "); i++; }
        String body = s.substring(i); int e = body.length();
        while (e > 0 && Character.isWhitespace(body.charAt(e - 1))) e--;
        return ind + body.substring(0, e);
    }

    /** Apply a rewrite only outside string literals. */
    static String outsideStrings(String line, UnaryOperator<String> fn) {
        StringBuilder out = new StringBuilder(); StringBuilder seg = new StringBuilder(); boolean in = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Every quote toggles the state; fn only ever sees text outside quotes. Example: send
            // arg 1 to "arg 2" becomes send arg-1 to "arg 2".
            if (c == '"') {
                if (in) { out.append(seg).append(c); seg.setLength(0); in = false; }
                else { out.append(fn.apply(seg.toString())).append(c); seg.setLength(0); in = true; }
            } else seg.append(c);
        }
        // An unterminated string leaves the rest of the line untouched.
        out.append(in ? seg.toString() : fn.apply(seg.toString()));
        return out.toString();
    }

    /** A Skript function header: prefix, parameter list, closing paren and optional {@code :: type} return. */
    private static final Pattern FUNC = Pattern.compile(
            "^(\\s*(?:local\\s+)?(?:async\\s+)?function\\s+[\\w.]+\\s*\\()(.*?)(\\))\\s*(?:::\\s*([\\w ]+?))?\\s*:\\s*$");
    /** Skript's {@code chance of N%:} section. */
    private static final Pattern CHANCE = Pattern.compile("^(\\s*)chance of ([\\d.]+)\\s*%\\s*:\\s*$", Pattern.CASE_INSENSITIVE);
    /** Skript spells loop exits both as {@code stop loop} and {@code exit 1 loops}; Vextent has {@code break}. */
    private static final Pattern EXIT_LOOP = Pattern.compile("^(\\s*)(?:exit|stop)(?:\\s+(\\d+))?\\s+loops?\\s*$", Pattern.CASE_INSENSITIVE);
    /** Skript spells arguments {@code arg 1} (and variants), Vextent spells them {@code arg-1}. */
    private static final Pattern ARGN = Pattern.compile("\\barg(?:ument)?\\s+(\\d+)\\b", Pattern.CASE_INSENSITIVE);
    /** Skript option reference, e.g. {@code {@prefix}}. */
    private static final Pattern OPT = Pattern.compile("\\{@([^{}%]+)}");

    /** Skript's {@code string}/{@code strings} types are Vextent's {@code text}/{@code texts}. */
    private static String typeFix(String s) { return s.replaceAll("\\bstrings\\b", "texts").replaceAll("\\bstring\\b", "text"); }

    /** A {@code {name} = value} line in a {@code variables:} section. */
    private static final Pattern VARDEF = Pattern.compile("^(\\s*)(\\{[^{}]+})\\s*=\\s*(.+?)\\s*$");

    public static Translation translate(List<String> input, String file) {
        List<Diagnostic> notes = new ArrayList<>();
        List<String> lines = new ArrayList<>(input.size());
        for (String l : input) lines.add(normalize(l));

        // Pre-pass over top-level sections, before the per-line rules run:
        //  1. collect `options:` (name -> value) and comment the section out;
        //  2. turn the `variables:` section into an `on load:` block with `set` lines.
        Map<String, String> options = new LinkedHashMap<>();
        int n = lines.size();
        for (int i = 0; i < n; i++) {
            String l = lines.get(i);
            if (l.isEmpty() || l.startsWith("#")) continue;            // skip blanks/comments for top-level detection
            if (indent(l) != 0) continue;                              // only top-level sections matter
            String head = l.strip().toLowerCase(Locale.ROOT);
            if (head.equals("options:")) {
                // Options lines are commented out with leading spaces stripped. The per-line pass
                // then skips them.
                lines.set(i, "# " + l);
                int j = i + 1;
                while (j < n && (lines.get(j).isEmpty() || indent(lines.get(j)) > 0)) {
                    String c = lines.get(j), t = c.strip();
                    if (!t.isEmpty() && !t.startsWith("#")) {
                        int colon = t.indexOf(':');
                        // The name is the text before the first colon, the value the rest, e.g.
                        // "prefix: &aHi" maps prefix to "&aHi". An empty value is not stored, so
                        // its references are later noted as undefined.
                        if (colon > 0) {
                            String v = t.substring(colon + 1).strip();
                            if (!v.isEmpty()) options.put(t.substring(0, colon).strip(), v);
                        }
                        lines.set(j, "# " + c.stripLeading());
                    }
                    j++;
                }
                // Resume at the last body line so the loop's increment lands on the next top-level
                // line.
                i = j - 1; continue;
            }
            if (head.equals("variables:")) {
                // Each `{var} = value` becomes `set {var} to {var} otherwise value`.
                lines.set(i, "on load:");
                int j = i + 1;
                while (j < n && (lines.get(j).isEmpty() || indent(lines.get(j)) > 0)) {
                    String c = lines.get(j);
                    if (!c.strip().isEmpty() && !c.strip().startsWith("#")) {
                        Matcher m = VARDEF.matcher(c);
                        if (m.matches()) {
                            // Only plain literals are converted; anything else is commented out and noted.
                            String v = m.group(3);
                            // The regex makes v non-empty and starting with a non-space, so
                            // charAt(0) is in range. Example: "{coins} = 0" becomes "set {coins}
                            // to {coins} otherwise 0", which keeps any existing value.
                            if (v.startsWith("\"") || Character.isDigit(v.charAt(0)) || v.equals("true") || v.equals("false") || v.startsWith("-")) {
                                lines.set(j, m.group(1) + "set " + m.group(2) + " to " + m.group(2) + " otherwise " + v);
                            } else {
                                lines.set(j, "# " + c.stripLeading());
                                // j + 1 is a valid Skript line number because normalize kept one
                                // output line per input line.
                                notes.add(Diagnostic.warn(ErrorCategory.COMPAT, new Pos(file, j + 1, 1),
                                        "Default value '" + v + "' for " + m.group(2) + " cannot be converted automatically",
                                        "Set the default yourself in an 'on load:' block."));
                            }
                        } else {
                            lines.set(j, "# " + c.stripLeading());
                            notes.add(Diagnostic.warn(ErrorCategory.COMPAT, new Pos(file, j + 1, 1),
                                    "Unrecognised line in 'variables:' section", "Expected '{name} = value'."));
                        }
                    }
                    j++;
                }
                i = j - 1; continue;
            }
        }

        for (int i = 0; i < n; i++) {
            String l = lines.get(i);
            // This also skips every line the pre-pass commented out.
            if (l.startsWith("#", indent(l))) continue;

            // Resolve `{@name}` option references; undefined ones are left as they are and noted.
            if (l.contains("{@")) {
                // Options are substituted before the other rewrites, so their values are rewritten
                // too. Substitution applies inside string literals as well.
                Matcher om = OPT.matcher(l);
                StringBuilder osb = new StringBuilder();
                while (om.find()) {
                    String v = options.get(om.group(1).strip());
                    if (v == null) {
                        notes.add(Diagnostic.warn(ErrorCategory.COMPAT, new Pos(file, i + 1, om.start() + 1),
                                "Option '" + om.group(1) + "' is not defined", "Define it in an 'options:' section."));
                        // quoteReplacement keeps '$' and '\' literal, both for the kept reference
                        // and for substituted values.
                        om.appendReplacement(osb, Matcher.quoteReplacement(om.group()));
                    } else {
                        om.appendReplacement(osb, Matcher.quoteReplacement(v));
                    }
                }
                om.appendTail(osb);
                l = osb.toString();
            }
            Matcher fm = FUNC.matcher(l);
            if (fm.matches()) {
                String ret = fm.group(4);
                // Example: "function f(s: string) :: strings:" becomes "function f(s: text) ->
                // texts:".
                l = fm.group(1) + typeFix(fm.group(2)) + fm.group(3)
                        + (ret != null ? " -> " + typeFix(ret.strip()) : "") + ":";
            }
            Matcher cm = CHANCE.matcher(l);
            if (cm.matches()) {
                // Example: "chance of 25%:" becomes "if random number between 0 and 100 is less
                // than 25:".
                l = cm.group(1) + "if random number between 0 and 100 is less than " + cm.group(2) + ":";
            }
            Matcher em = EXIT_LOOP.matcher(l);
            if (em.matches()) {
                // The result is always a single break, so a count above 1 is noted.
                if (em.group(2) != null && !em.group(2).equals("1"))
                    notes.add(Diagnostic.warn(ErrorCategory.COMPAT, new Pos(file, i + 1, 1),
                            "'" + l.strip() + "' exits only the innermost loop", "Leave the outer loops yourself, for example with a flag variable."));
                l = em.group(1) + "break";
            }
            l = outsideStrings(l, s -> ARGN.matcher(s).replaceAll("arg-$1"));
            lines.set(i, l);
        }
        return new Translation(lines, notes);
    }
}
