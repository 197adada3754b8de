package dev.sytevel.vextent.core.parse;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.lex.Token;
import dev.sytevel.vextent.core.syntax.Slot;

import java.util.List;

/**
 * Backtracking matcher: assigns a line's token span to the literal and capture
 * slots of a selected variant, so each capture is parsed with the span between
 * its separators rather than greedily to the end of the line.
 */
final class PatternMatcher {

    /**
     * Each element is either a String literal or a Slot capture.
     */
    private final List<Object> variant;
    private final Span sp;
    private final int to;
    private final int base;
    private final SlotParser parser;
    private final Expr[] out;

    private PatternMatcher(List<Object> v, Span sp, int from, int to, int slots, SlotParser p) {
        this.variant = v; this.sp = sp; this.to = to;
        // Literals and split points must sit at this bracket depth, so a word inside parentheses
        // is never taken as a separator.
        this.base = from < sp.length() ? sp.depth[from] : 0;
        this.parser = p; this.out = new Expr[slots];
    }

    static Expr[] match(List<Object> variant, int slotCount, Span sp, int from, int to, SlotParser p) {
        // Each element needs at least one token, so a span shorter than the variant cannot match.
        if (to - from < variant.size()) return null;
        PatternMatcher m = new PatternMatcher(variant, sp, from, to, slotCount, p);
        // out is indexed by slot.index(), so slotCount must exceed every index. The result is null
        // when no split works.
        return m.go(0, from) ? m.out : null;
    }

    private boolean lit(int ti, String w) {
        if (ti >= to) return false;
        Token t = sp.t[ti];
        return (t.kind() == Token.Kind.WORD || t.kind() == Token.Kind.SYM)
                && t.text().equalsIgnoreCase(w);
    }

    private boolean go(int vi, int ti) {
        // Success requires every token to be consumed.
        if (vi == variant.size()) return ti == to;
        Object el = variant.get(vi);
        if (el instanceof String w) {
            return lit(ti, w) && sp.depth[ti] == base && go(vi + 1, ti + 1);
        }
        Slot slot = (Slot) el;
        if (ti >= to) return false;
        // slot at end: takes the rest
        if (vi + 1 == variant.size()) {
            Expr e = parser.parse(slot, ti, to);
            if (e == null) return false;
            out[slot.index()] = e;
            return true;
        }
        // slot before a literal: try each split at a literal occurrence
        Object next = variant.get(vi + 1);
        // Splits are tried left to right, shortest capture first. When the rest fails, the capture
        // is cleared and the next split is tried. j == to is skipped because the following element
        // needs a token.
        for (int j = ti + 1; j <= to; j++) {
            if (j < to && sp.depth[j] != base) continue;
            if (j == to) continue;
            if (next instanceof String nw && !(j < to && lit(j, nw))) continue;
            Expr e = parser.parse(slot, ti, j);
            if (e == null) continue;
            out[slot.index()] = e;
            if (go(vi + 1, j)) return true;
            out[slot.index()] = null;
        }
        return false;
    }

    interface SlotParser { Expr parse(Slot slot, int from, int to); }
}
