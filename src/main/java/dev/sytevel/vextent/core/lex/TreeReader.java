package dev.sytevel.vextent.core.lex;

import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Reads Vextent source into a line/block tree. A deeper-indented line becomes
 * a child of the nearest shallower line above it. Tabs count as 4 columns.
 */
public final class TreeReader {

    private TreeReader() {}

    /**
     * Line numbers are 1-based. Blank and comment-only lines are skipped and leave the stack
     * unchanged.
     */
    public static List<Node> read(List<String> lines, String file) {
        List<Node> roots = new ArrayList<>();
        Deque<Node> stack = new ArrayDeque<>();
        for (int ln = 1; ln <= lines.size(); ln++) {
            String raw = lines.get(ln - 1);
            int ind = 0, k = 0;
            while (k < raw.length()) {
                char c = raw.charAt(k);
                // Each tab adds 4 wherever it appears, so " \t" measures 5, not a tab stop.
                if (c == ' ') ind++;
                else if (c == '\t') ind += 4;
                else break;
                k++;
            }
            String body = stripComment(raw.substring(k)).stripTrailing();
            if (body.isEmpty()) continue;
            Node node = new Node(ln, ind, body, k + 1);
            while (!stack.isEmpty() && stack.peek().indent >= ind) stack.pop();
            if (stack.isEmpty()) {
                roots.add(node);
            } else {
                Node parent = stack.peek();
                // Children are only allowed under a line ending in ':'.
                if (!parent.endsWithColon()) {
                    throw VextentException.syntax("Unexpected indented block",
                            new Pos(file, ln, 1),
                            "The line above must end with ':' to open a block.");
                }
                parent.children.add(node);
            }
            stack.push(node);
        }
        return roots;
    }

    /**
     * Strips a # comment outside string literals and {...} variable references. A %...% span in a
     * string literal is skipped whole, as the tokenizer reads it, so its quotes do not end the
     * literal.
     */
    public static String stripComment(String s) {
        boolean str = false;
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                // doubled quote inside a string is an escaped quote
                if (str && i + 1 < s.length() && s.charAt(i + 1) == '"') { i++; continue; }
                str = !str;
            } else if (str && c == '%') {
                int e = Tokenizer.skipInterp(s, i);
                if (e > 0) i = e - 1;
            } else if (!str && c == '{') depth++;
            else if (!str && c == '}') depth--;
            else if (!str && depth <= 0 && c == '#') return s.substring(0, i);
        }
        return s;
    }
}
