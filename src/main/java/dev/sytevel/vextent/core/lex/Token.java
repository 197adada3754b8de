package dev.sytevel.vextent.core.lex;

import java.util.Locale;

/**
 * Source tokens. String literals are single tokens; %...% interpolation blocks
 * are scanned for bracket depth but kept raw inside the token. Variable
 * references {...} are captured as a single VAR token whose text is the raw
 * variable name.
 */
public record Token(Kind kind, String text, int col, boolean spaceBefore) {

    public enum Kind { WORD, NUMBER, STRING, VAR, SYM }

    /** case-insensitive keyword/word test */
    public boolean is(String word) {
        // SYM tokens match too, so is(":") is true for a colon; STRING and VAR tokens never match,
        // even with equal text.
        return (kind == Kind.WORD || kind == Kind.SYM) && text.equalsIgnoreCase(word);
    }

    public boolean isSym(String s) { return kind == Kind.SYM && text.equals(s); }
    public boolean isWord() { return kind == Kind.WORD; }

    public String lower() { return text.toLowerCase(Locale.ROOT); }

    @Override public String toString() {
        // Quotes and braces are re-added so Span.text can rebuild source-like text for messages.
        return kind == Kind.STRING ? "\"" + text + "\"" : (kind == Kind.VAR ? "{" + text + "}" : text);
    }
}
