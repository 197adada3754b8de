/*
 * Splits one logical line into Token records by scanning characters left to right and classifying
 * each run as a string literal, braced variable reference, possessive 's, number, word or symbol.
 * Each token's column is baseCol plus its offset in the string, and spaceBefore records whether
 * whitespace or the line start came before it. An unquoted # ends the scan. Malformed input, such
 * as an unclosed literal, %...% span or brace, or an unknown character, throws a syntax exception
 * at the offending column. skipInterp is also used by TreeReader.stripComment, so both read %...%
 * spans the same way.
 */
package dev.sytevel.vextent.core.lex;

import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;

import java.util.ArrayList;
import java.util.List;

/** Tokenizer for one logical line of source. */
public final class Tokenizer {

    private Tokenizer() {}

    public static List<Token> tokenize(String s, String file, int line, int baseCol) {
        List<Token> out = new ArrayList<>();
        int i = 0, n = s.length();
        // Starts true so the first token counts as preceded by space; every token branch resets it
        // to false.
        boolean space = true;
        while (i < n) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') { i++; space = true; continue; }
            if (c == '#') break; // comment
            int start = i;
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == '"') {
                        // Two quotes in a row inside a literal stand for one quote character in
                        // the token text.
                        if (i + 1 < n && s.charAt(i + 1) == '"') { sb.append('"'); i += 2; continue; }
                        closed = true; i++; break;
                    }
                    if (d == '%') {
                        int e = skipInterp(s, i);
                        if (e < 0) throw VextentException.syntax("Unclosed %...% in text",
                                new Pos(file, line, baseCol + i), "Close the expression with a second % or write %% for a literal percent sign.");
                        // The interpolation span is copied raw, including its % delimiters, so
                        // quotes nested inside its braces do not end the literal.
                        sb.append(s, i, e); i = e; continue;
                    }
                    // A backslash escapes only a quote or another backslash; any other backslash
                    // is kept as written.
                    if (d == '\\' && i + 1 < n && (s.charAt(i + 1) == '"' || s.charAt(i + 1) == '\\')) {
                        sb.append(s.charAt(i + 1)); i += 2; continue;
                    }
                    sb.append(d); i++;
                }
                if (!closed) throw VextentException.syntax("Unclosed text literal",
                        new Pos(file, line, baseCol + start), "Add a closing \" at the end of the text.");
                out.add(new Token(Token.Kind.STRING, sb.toString(), baseCol + start, space));
                space = false; continue;
            }
            if (c == '{') {
                // variable reference: scan to the matching close, tracking braces
                int depth = 0; int j = i;
                while (j < n) {
                    char d = s.charAt(j);
                    if (d == '"') { j++; while (j < n && s.charAt(j) != '"') j++; } // skip quoted text
                    else if (d == '{') depth++;
                    else if (d == '}') { depth--; if (depth == 0) break; }
                    j++;
                }
                // Reaching the end of the line means the outer brace was never closed.
                if (j >= n) throw VextentException.syntax("Unclosed variable reference",
                        new Pos(file, line, baseCol + start), "Add a closing } to the variable name.");
                out.add(new Token(Token.Kind.VAR, s.substring(i + 1, j), baseCol + start, space));
                i = j + 1; space = false; continue;
            }
            // 's possessive
            if (c == '\'' && i + 1 < n && s.charAt(i + 1) == 's' && (i + 2 >= n || !Character.isLetterOrDigit(s.charAt(i + 2)))
                    && !out.isEmpty()
                    && (out.get(out.size() - 1).kind() == Token.Kind.VAR || out.get(out.size() - 1).isSym(")") || out.get(out.size() - 1).isSym("]"))) {
                // Only taken after a VAR, ')' or ']' when no letter or digit follows the s; the
                // token always has spaceBefore false.
                out.add(new Token(Token.Kind.WORD, "'s", baseCol + start, false));
                i += 2; space = false; continue;
            }
            if (Character.isDigit(c)) {
                int j = i; while (j < n && Character.isDigit(s.charAt(j))) j++;
                // The fraction is taken only when a digit follows the dot, so "3." yields NUMBER 3
                // and SYM '.'.
                if (j + 1 < n && s.charAt(j) == '.' && Character.isDigit(s.charAt(j + 1))) {
                    j++; while (j < n && Character.isDigit(s.charAt(j))) j++;
                }
                out.add(new Token(Token.Kind.NUMBER, s.substring(i, j), baseCol + start, space));
                i = j; space = false; continue;
            }
            if (isWordStart(c)) {
                int j = i + 1;
                while (j < n) {
                    char d = s.charAt(j);
                    if (isWordChar(d)) { j++; continue; }
                    // A hyphen joins only a letter or digit to a following letter: "on-join" is
                    // one word, while "a-1" and "x - y" split. "arg-1", a command argument, is one word.
                    if (d == '-' && j + 1 < n && (Character.isLetter(s.charAt(j + 1))
                            || Character.isDigit(s.charAt(j + 1)) && s.substring(i, j).equalsIgnoreCase("arg"))
                            && Character.isLetterOrDigit(s.charAt(j - 1))) { j++; continue; }
                    // An apostrophe followed by a letter stays inside the word, as in "don't".
                    if (d == '\'' && j + 1 < n && Character.isLetter(s.charAt(j + 1))) { j++; continue; }
                    break;
                }
                out.add(new Token(Token.Kind.WORD, s.substring(i, j), baseCol + start, space));
                i = j; space = false; continue;
            }
            // symbols
            String two = i + 1 < n ? s.substring(i, i + 2) : "";
            // Two-character operators are tested before single symbols so "<=" is not split into
            // '<' and '='.
            if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("->")) {
                out.add(new Token(Token.Kind.SYM, two, baseCol + start, space));
                i += 2; space = false; continue;
            }
            if ("+-*/%^()[],:=<>.!?".indexOf(c) >= 0) {
                out.add(new Token(Token.Kind.SYM, String.valueOf(c), baseCol + start, space));
                i++; space = false; continue;
            }
            throw VextentException.syntax("Unexpected character '" + c + "'",
                    new Pos(file, line, baseCol + start), "Remove it, or put it inside a text literal.");
        }
        return out;
    }

    /**
     * '@' may start a word but is not a word character, so a second '@' ends it.
     */
    private static boolean isWordStart(char c) { return Character.isLetter(c) || c == '_' || c == '@'; }
    private static boolean isWordChar(char c) { return Character.isLetterOrDigit(c) || c == '_'; }

    /** Returns index after a %...% span starting at i, or -1 if unclosed. */
    public static int skipInterp(String s, int i) {
        int n = s.length();
        // Scanning starts at the opening %; a second % right after it is the literal escape, e.g.
        // "%%" returns i + 2.
        if (i + 1 < n && s.charAt(i + 1) == '%') return i + 2; // %% literal
        // The closing % counts only outside braces, and quotes are skipped only inside braces;
        // e.g. "%{x}%" from 0 returns 5.
        int depth = 0;
        for (int j = i + 1; j < n; j++) {
            char d = s.charAt(j);
            if (d == '{') depth++;
            else if (d == '}') depth--;
            else if (d == '"' && depth > 0) { j++; while (j < n && s.charAt(j) != '"') j++; }
            else if (d == '%' && depth <= 0) return j + 1;
        }
        return -1;
    }
}
