/*
 * Copies a line's tokens into an array and in one pass records each token's bracket nesting depth
 * and the index of its matching bracket, throwing when ( and [ pairs do not balance or nest
 * correctly. An opener and its closer carry the outer depth, so both sit level with the tokens
 * around them. pos, text and words read back positions and text over half-open index ranges.
 */
package dev.sytevel.vextent.core.parse;

import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.lex.Token;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/** Token span of one line with bracket depth and match info. */
public final class Span {
    public final Token[] t;
    public final int[] depth;
    public final int[] match; // mate index for brackets, else -1
    public final String file;
    public final int line;

    public Span(List<Token> tokens, String file, int line) {
        this.t = tokens.toArray(new Token[0]);
        this.file = file;
        this.line = line;
        this.depth = new int[t.length];
        this.match = new int[t.length];
        Arrays.fill(match, -1);
        Deque<Integer> st = new ArrayDeque<>();
        int d = 0;
        for (int i = 0; i < t.length; i++) {
            Token k = t[i];
            // For "f ( x )" this gives depths 0, 0, 1, 0 and match entries -1, 3, -1, 1.
            if (k.kind() == Token.Kind.SYM && (k.text().equals("(") || k.text().equals("["))) {
                depth[i] = d;
                st.push(i);
                d++;
            } else if (k.kind() == Token.Kind.SYM && (k.text().equals(")") || k.text().equals("]"))) {
                if (st.isEmpty()) throw VextentException.syntax("Unmatched '" + k.text() + "'",
                        new Pos(file, line, k.col()), "Remove it or add the matching opening bracket.");
                int o = st.pop();
                // The popped opener must be the same kind as the closer, so "( ]" is rejected.
                boolean ok = (t[o].text().equals("(") && k.text().equals(")"))
                        || (t[o].text().equals("[") && k.text().equals("]"));
                if (!ok) throw VextentException.syntax("Mismatched brackets: '" + t[o].text() + "' closed by '" + k.text() + "'",
                        new Pos(file, line, k.col()), null);
                d--;
                depth[i] = d;
                match[o] = i;
                match[i] = o;
            } else {
                depth[i] = d;
            }
        }
        // Any opener left on the stack is unclosed; the error points at the innermost one.
        if (!st.isEmpty()) throw VextentException.syntax("Unclosed '" + t[st.peek()].text() + "'",
                new Pos(file, line, t[st.peek()].col()), "Add the matching closing bracket.");
    }

    public int length() { return t.length; }

    public Pos pos(int i) {
        // An index outside the array falls back to the last token's column, or column 1 for an
        // empty span.
        return new Pos(file, line, i < t.length && i >= 0 ? t[i].col() : (t.length > 0 ? t[t.length - 1].col() : 1));
    }

    /** source-like text of a span */
    public String text(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            // A space is put back only where the source had whitespace, and Token.toString
            // re-quotes strings and re-braces variables.
            if (i > from && t[i].spaceBefore()) sb.append(' ');
            sb.append(t[i].toString());
        }
        return sb.toString();
    }

    /** lowercase space-joined words of a span */
    public String words(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) sb.append(' ');
            sb.append(t[i].text().toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    public boolean allWords(int from, int to) {
        for (int i = from; i < to; i++) if (t[i].kind() != Token.Kind.WORD) return false;
        // An empty range returns false even though it holds no non-word token.
        return to > from;
    }
}
