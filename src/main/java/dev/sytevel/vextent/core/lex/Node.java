/*
 * Holds one non-blank source line of the block tree with its indentation width, comment- and
 * indent-stripped text and starting column; children collects the deeper-indented lines under it.
 */
package dev.sytevel.vextent.core.lex;

import java.util.ArrayList;
import java.util.List;

/** A line in the block tree. */
public final class Node {
    public final int line;
    public final int indent;
    public final String text;   // comment-stripped, indentation-stripped
    /**
     * One-based column where the text begins, counted in characters, so a tab counts once here
     * though it adds 4 to indent.
     */
    public final int col;
    public final List<Node> children = new ArrayList<>();

    public Node(int line, int indent, String text, int col) {
        this.line = line; this.indent = indent; this.text = text; this.col = col;
    }

    public boolean hasChildren() { return !children.isEmpty(); }

    /** header text with a trailing colon removed */
    public String header() {
        String t = text.strip();
        return t.endsWith(":") ? t.substring(0, t.length() - 1).stripTrailing() : t;
    }

    public boolean endsWithColon() { return text.stripTrailing().endsWith(":"); }

    @Override public String toString() { return line + ": " + text; }
}
