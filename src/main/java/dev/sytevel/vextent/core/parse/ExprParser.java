/*
 * Turns a token range of a Span into an expression tree by trying each form from loosest to
 * tightest binding and returning the first that parses. parse memoizes every (from, to) result,
 * failures included, and caps recursion depth; parse0 tries the forms in order and calls back into
 * parse for sub-ranges, so a split that fails at one position can be retried at another cheaply.
 * The deepest failure is kept through fail, and require turns it into an exception. Pattern slots
 * go through slotParse and are wrapped in Coerce nodes by wrapSlot. Quoted text and variable
 * tokens holding %...% are tokenized again and parsed by a nested ExprParser that shares the same
 * ctx.
 */
package dev.sytevel.vextent.core.parse;

import dev.sytevel.vextent.core.ast.Arith;
import dev.sytevel.vextent.core.ast.Coerce;
import dev.sytevel.vextent.core.ast.Concat;
import dev.sytevel.vextent.core.ast.EnumValue;
import dev.sytevel.vextent.core.ast.EventValueExpr;
import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.ast.IndexExpr;
import dev.sytevel.vextent.core.ast.ListLit;
import dev.sytevel.vextent.core.ast.Literal;
import dev.sytevel.vextent.core.ast.LocalVar;
import dev.sytevel.vextent.core.ast.Logic;
import dev.sytevel.vextent.core.ast.MapLit;
import dev.sytevel.vextent.core.ast.Neg;
import dev.sytevel.vextent.core.ast.PatternExpr;
import dev.sytevel.vextent.core.ast.PropExpr;
import dev.sytevel.vextent.core.ast.RangeExpr;
import dev.sytevel.vextent.core.ast.TypeCheck;
import dev.sytevel.vextent.core.ast.VarExpr;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.func.CallExpr;
import dev.sytevel.vextent.core.lex.Token;
import dev.sytevel.vextent.core.lex.Tokenizer;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.EventValue;
import dev.sytevel.vextent.core.syntax.ExprDef;
import dev.sytevel.vextent.core.syntax.Index;
import dev.sytevel.vextent.core.syntax.Pattern;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.syntax.Slot;
import dev.sytevel.vextent.core.syntax.Suggest;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Expression parser over a token span. Resolution order in parse(from,to):
 * leading 'the', group, comma list, or/and/not, type check, condition patterns,
 * 'as' conversion, range 'to', additive, multiplicative, unary minus,
 * index/property/call postfix, 'of' property, expression patterns, primary.
 */
public final class ExprParser {
    /**
     * Sentinel stored in memo for ranges that failed to parse; HashMap.get returns null for absent
     * keys, so a stored null could not be told apart from a range not yet tried.
     */
    private static final Object NONE = new Object();

    public final ParseCtx ctx;
    public final Span sp;
    private final Registry reg;
    /**
     * Keyed by from in the high 32 bits and to in the low 32 bits, e.g. from 2, to 5 gives (2 <<
     * 32) | 5; this works because both indices are non-negative ints.
     */
    private final HashMap<Long, Object> memo = new HashMap<>();
    // furthest failure (deepest token position wins, ties -> latest set)
    private int failIdx = -1;
    private String failMsg;
    private String failHint;
    /**
     * Number of parse calls currently active on this instance; parse raises it before parse0 and
     * lowers it in a finally block, so an exception cannot leave it raised.
     */
    private int depthGuard;

    public ExprParser(ParseCtx ctx, Span sp) {
        this.ctx = ctx;
        this.sp = sp;
        this.reg = ctx.engine.registry;
    }

    /** Record the most specific failure seen so far. */
    public void fail(int idx, String msg, String hint) {
        // Using >= means a tie goes to the newest call: fail(3, a) then fail(3, b) keeps b, while
        // a later fail(2, c) is ignored after fail(5, d). Nothing resets this state, so it builds
        // up over every parse made on this instance.
        if (idx >= failIdx) { failIdx = idx; failMsg = msg; failHint = hint; }
    }

    public int failIndex() { return failIdx; }
    public String failMessage() { return failMsg; }
    public String failHint() { return failHint; }

    /** Parse or throw with the best-known message. */
    public Expr require(int from, int to, String what) {
        // When a failure was recorded its message is used, and the position is clamped so it never
        // lies before from; otherwise a generic message quotes the whole range.
        Expr e = parse(from, to);
        if (e != null) return e;
        if (failMsg != null)
            throw new VextentException(ErrorCategory.SYNTAX, failMsg,
                    sp.pos(Math.max(failIdx, from)), failHint, null);
        throw VextentException.syntax("Could not understand "
                + (what == null ? "this expression" : what) + ": " + sp.text(from, to),
                sp.pos(from), "Check spelling and quoting. Run /vextent parse for details.");
    }

    public Expr parse(int from, int to) {
        // Empty ranges return null without touching memo or the depth counter.
        if (from >= to) return null;
        long key = ((long) from << 32) | to;
        Object memoized = memo.get(key);
        // A cached result returns before the depth check, so repeated look-ups of an already
        // parsed range never count toward the 400 limit.
        if (memoized != null) return memoized == NONE ? null : (Expr) memoized;
        if (++depthGuard > 400)
            throw VextentException.syntax("Expression is nested too deeply", sp.pos(from), null);
        Expr e;
        try {
            e = parse0(from, to);
        } finally {
            depthGuard--;
        }
        if (e != null) {
            // Position and source text are filled only when the node has none, so a node that came
            // back from a deeper range keeps the span where it was first built.
            if (e.pos == null) e.pos = sp.pos(from);
            if (e.source == null) e.source = sp.text(from, to);
        }
        // The same node object is handed back on later requests for this range, so callers share
        // it rather than getting a copy.
        memo.put(key, e == null ? NONE : e);
        return e;
    }

    /**
     * A token is top-level when its bracket depth equals the depth of the range's first token;
     * every operator split uses this so that symbols inside parentheses or brackets are ignored.
     */
    private boolean top(int i, int from) {
        return sp.depth[i] == sp.depth[from];
    }

    /**
     * Marks tokens after which + or - must be a sign rather than a binary operator: in 3 * -2 the
     * - follows *, so no additive split is made there and unary minus handles -2.
     */
    private boolean isOp(Token t) {
        if (t.kind() != Token.Kind.SYM) return false;
        switch (t.text()) {
            case "+", "-", "*", "/", "%", "^", "==", "!=", "<", ">", "<=", ">=",
                    ",", "(", "[", ":", "=" -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private Expr parse0(int from, int to) {
        // Each block below either returns a node or falls through to the next,
        // lower-precedence-first, so the order of the blocks is the grammar's precedence order.
        Token first = sp.t[from];
        // optional leading 'the': peeled only when the rest parses as an expression
        if (first.kind() == Token.Kind.WORD && first.text().equalsIgnoreCase("the")
                && to - from > 1) {
            Expr inner = parse(from + 1, to);
            if (inner != null) return inner;
        }
        // outer parentheses only when they wrap the whole range
        if (first.isSym("(") && sp.match[from] == to - 1) {
            // An empty pair () parses to nothing.
            if (to - from == 2)
                return null;
            return parse(from + 1, to - 1);
        }
        // top-level comma list, e.g. for list forms 'a, b, c' or args
        boolean comma = false;
        // The scan skips the first and last token, so a comma at either end never starts a list.
        for (int i = from + 1; i < to - 1; i++)
            if (sp.t[i].isSym(",") && top(i, from)) { comma = true; break; }
        if (comma) {
            List<Expr> parts = new ArrayList<>();
            int st = from;
            boolean ok = true;
            for (int i = from + 1; i <= to && ok; i++) {
                // Separators are top-level commas, plus 'and' or 'or' when they are not the first
                // token of the current part and do not follow a symbol; e.g. a, b and c splits
                // into a, b, c.
                boolean sep = (i == to) || (top(i, from) && (sp.t[i].isSym(",")
                        || (i > st && sp.t[i].kind() == Token.Kind.WORD
                        && (sp.t[i].text().equalsIgnoreCase("and") || sp.t[i].text().equalsIgnoreCase("or"))
                        && i > from && sp.t[i - 1].kind() != Token.Kind.SYM)));
                if (sep) {
                    // Two separators in a row give an empty part, which abandons the list and
                    // falls through to the logic forms.
                    if (i == st) { ok = false; break; }
                    Expr part = parse(st, i);
                    if (part == null) { ok = false; break; }
                    parts.add(part);
                    st = i + 1;
                    // A separator as the final token would leave an empty trailing part, so the
                    // list is abandoned.
                    if (i < to && st >= to) ok = false;
                }
            }
            // Only a list of two or more parts is returned; otherwise a plain a and b without
            // commas reaches the 'and' block below.
            if (ok && parts.size() > 1)
                return new ListLit(parts.toArray(new Expr[0]), false);
        }
        // or (lowest)
        for (int i = to - 1; i > from; i--) {
            Token t = sp.t[i];
            if (t.kind() == Token.Kind.WORD && t.text().equalsIgnoreCase("or") && top(i, from)) {
                // The right side is parsed only after the left side succeeds, which saves work on
                // splits that are bound to fail.
                Expr l = parse(from, i), r = l == null ? null : parse(i + 1, to);
                if (l != null && r != null) return fold(new Logic(Logic.Op.OR, l, r));
            }
        }
        // and
        for (int i = to - 1; i > from; i--) {
            Token t = sp.t[i];
            if (t.kind() == Token.Kind.WORD && t.text().equalsIgnoreCase("and") && top(i, from)) {
                Expr l = parse(from, i), r = l == null ? null : parse(i + 1, to);
                if (l != null && r != null) return fold(new Logic(Logic.Op.AND, l, r));
            }
        }
        // not
        if (first.kind() == Token.Kind.WORD && first.text().equalsIgnoreCase("not") && to - from > 1) {
            Expr inner = parse(from + 1, to);
            if (inner != null) return fold(new Logic(Logic.Op.NOT, inner, null));
        }
        // type check: X is [not] a TYPE
        for (int i = from + 1; i < to - 1; i++) {
            Token t = sp.t[i];
            if (t.kind() == Token.Kind.WORD && t.text().equalsIgnoreCase("is") && top(i, from)) {
                int k = i + 1;
                boolean neg = false;
                if (sp.t[k].is("not")) { neg = true; k++; }
                if (k < to - 1 && (sp.t[k].is("a") || sp.t[k].is("an")) && sp.allWords(k + 1, to)) {
                    String typeName = sp.words(k + 1, to);
                    Type ty = Types.byName(typeName);
                    if (ty != null) {
                        Expr l = parse(from, i);
                        if (l != null) return new TypeCheck(l, ty, neg);
                    }
                }
            }
        }
        // condition patterns
        Expr c = matchPatterns(reg.conditions, from, to);
        if (c != null) return c;
        // 'as' conversion: rightmost ' as ' with a type name on the right
        for (int i = to - 2; i > from; i--) {
            Token t = sp.t[i];
            if (t.kind() == Token.Kind.WORD && t.text().equalsIgnoreCase("as") && top(i, from)
                    && sp.allWords(i + 1, to)) {
                String typeName = sp.words(i + 1, to);
                Type ty = Types.byName(typeName);
                if (ty != null) {
                    Expr l = parse(from, i);
                    if (l != null) return new Coerce(l, ty, Types.isPlural(typeName));
                }
            }
        }
        // number range X to Y
        for (int i = from + 1; i < to - 1; i++) {
            Token t = sp.t[i];
            if (t.kind() == Token.Kind.WORD && t.text().equalsIgnoreCase("to") && top(i, from)) {
                Expr l = parse(from, i), r = l == null ? null : parse(i + 1, to);
                if (l != null && r != null) return new RangeExpr(l, r);
            }
        }
        // additive (not split right after another operator, which makes the sign unary)
        for (int i = to - 2; i > from; i--) {
            Token t = sp.t[i];
            if (t.kind() == Token.Kind.SYM && (t.text().equals("+") || t.text().equals("-"))
                    && top(i, from) && !isOp(sp.t[i - 1])) {
                Expr l = parse(from, i), r = l == null ? null : parse(i + 1, to);
                if (l != null && r != null) return fold(new Arith(t.text().charAt(0), l, r));
            }
        }
        // multiplicative
        for (int i = to - 2; i > from; i--) {
            Token t = sp.t[i];
            char op = 0;
            if (t.kind() == Token.Kind.SYM && top(i, from)) {
                if (t.text().equals("*") || t.text().equals("/") || t.text().equals("%")
                        || t.text().equals("^"))
                    op = t.text().charAt(0);
            } else if (t.kind() == Token.Kind.WORD && top(i, from) && t.text().equalsIgnoreCase("mod"))
                op = '%';
            // The isOp guard also applies to the word 'mod', so a sign that follows a symbol
            // operator stays attached to the right operand.
            if (op != 0 && !isOp(sp.t[i - 1])) {
                Expr l = parse(from, i), r = l == null ? null : parse(i + 1, to);
                if (l != null && r != null) return fold(new Arith(op, l, r));
            }
        }
        // unary minus
        if (first.isSym("-") && to - from > 1) {
            Expr inner = parse(from + 1, to);
            if (inner != null) return fold(new Neg(inner));
        }
        // indexing value[index]
        Token last = sp.t[to - 1];
        // Indexing needs the closing ] at the end and its [ placed after from with no space before
        // it: list[0] indexes, list [0] does not. Splitting at the last bracket group makes
        // m[a][b] parse as (m[a])[b].
        if (last.isSym("]") && sp.match[to - 1] > from && !sp.t[sp.match[to - 1]].spaceBefore()) {
            int open = sp.match[to - 1];
            Expr base = parse(from, open);
            Expr idx = base == null ? null : parse(open + 1, to - 1);
            if (base != null && idx != null) return new IndexExpr(base, idx);
        }
        // property: X.prop
        if (to - from >= 3 && sp.t[to - 2].isSym(".") && last.kind() == Token.Kind.WORD
                && top(to - 2, from)) {
            Expr base = parse(from, to - 2);
            if (base != null) return propOf(last.text().toLowerCase(Locale.ROOT), base, from);
        }
        // property: "PREFIX 's rest" (e.g. player's health / player's uuid)
        for (int k = from + 1; k < to - 1; k++) {
            if (sp.t[k].kind() == Token.Kind.WORD && sp.t[k].text().equals("'s")
                    && sp.allWords(k + 1, to)) {
                Expr base = parse(from, k);
                if (base != null) return propOf(sp.words(k + 1, to), base, from);
            }
        }
        // property: "NAME's property" where the owner and "'s" are one token
        if (first.kind() == Token.Kind.WORD && first.text().endsWith("'s")
                && first.text().length() > 2 && to - from >= 2 && sp.allWords(from + 1, to)) {
            Expr base = resolveName(first.text().substring(0, first.text().length() - 2)
                    .toLowerCase(Locale.ROOT), from, from + 1);
            if (base != null) return propOf(sp.words(from + 1, to), base, from);
        }
        // function call: name(args) or ns.name(args)
        if (first.kind() == Token.Kind.WORD) {
            Expr call = tryCall(from, to);
            if (call != null) return call;
        }
        // "property of target"
        for (int i = from + 1; i < to - 1; i++) {
            Token t = sp.t[i];
            if (t.kind() == Token.Kind.WORD && t.text().equalsIgnoreCase("of") && top(i, from)
                    && sp.allWords(from, i)) {
                String name = sp.words(from, i);
                if (reg.hasProperty(name)) {
                    Expr target = parse(i + 1, to);
                    if (target != null) return propOf(name, target, from);
                } else if (i == from + 1 || sp.allWords(from, i)) {
                    // unknown property before an 'of': report the unknown name
                    List<String> names = new ArrayList<>(reg.properties.keySet());
                    fail(from, "Unknown property '" + name + "'", Suggest.hint(name, names));
                }
            }
        }
        // expression patterns
        Expr p = matchPatterns(reg.expressions, from, to);
        if (p != null) return p;
        // primary
        return primary(from, to);
    }

    /** Fold through the bound property when possible (enum literals etc.). */
    private Expr propOf(String name, Expr target, int from) {
        // The node is built before folding is tried and is returned whenever folding does not
        // apply.
        Expr e = new PropExpr(name, target);
        // constant-fold enum-valued map entries of a literal target
        if (target instanceof Literal l && l.value instanceof Map<?, ?> m
                && (m.containsKey(name) && !(l.value instanceof Object[]))) {
            Object v = m.get(name);
            if (v instanceof EnumValue) return new Literal(v);
        }
        return e;
    }

    /**
     * A node whose foldable() is true is evaluated once at parse time with a null frame and
     * replaced by a Literal of the result; only a RuntimeException is caught, and in that case the
     * unfolded node is kept.
     */
    private Expr fold(Expr e) {
        if (e.foldable()) {
            try {
                return new Literal(e.eval(null));
            } catch (RuntimeException ex) {
                return e; // let it fail at run time with context
            }
        }
        return e;
    }

    /** Match patterns (conditions/expressions) in [from,to) and build node. */
    private Expr matchPatterns(Index<ExprDef> index, int from, int to) {
        // The first word is lowercased to look up candidates in the index; a range that starts
        // with a symbol or literal passes null.
        Token first = sp.t[from];
        String fw = first.kind() == Token.Kind.WORD ? first.text().toLowerCase(Locale.ROOT) : null;
        // Candidates are tried in the order the index gives, and the first variant that matches
        // wins, so that order settles ties between overlapping patterns.
        for (Index.Entry<ExprDef> en : index.candidates(fw)) {
            // PatternMatcher calls slotParse for each slot range it tries, so a slot can reject a
            // sub-range and let the matcher try another split.
            Expr[] slots = PatternMatcher.match(en.variant, en.pattern.slotCount, sp, from, to, this::slotParse);
            if (slots == null) continue;
            return new PatternExpr(en.def, wrap(en.pattern, slots));
        }
        return null;
    }

    /**
     * Slots left null by the matcher stay null in the output, and the rest are wrapped to their
     * declared slot types.
     */
    Expr[] wrap(Pattern p, Expr[] slots) {
        Expr[] out = new Expr[slots.length];
        for (int i = 0; i < slots.length; i++) {
            Expr e = slots[i];
            if (e == null) continue;
            out[i] = wrapSlot(e, p.slots[i]);
        }
        return out;
    }

    /** Coerce to slot type by inserting a Coerce node where needed. */
    public static Expr wrapSlot(Expr e, Slot s) {
        // Only two cases skip wrapping: a singular ANY slot, and a singular slot whose static type
        // is already the same. Every plural slot, ANY included, gets a Coerce node.
        if (s.type() == Types.ANY && !s.plural()) return e;
        if (!s.plural() && e.type() == s.type()) return e;
        return new Coerce(e, s.type(), s.plural());
    }

    /** Slot matcher: coercibility check for literals, recursive parse otherwise. */
    Expr slotParse(Slot s, int from, int to) {
        Expr e = parse(from, to);
        if (e == null) return null;
        // static slot-type enforcement where the expression is a literal
        if (s.type() != Types.ANY) {
            if (e instanceof Literal l && l.value != null) {
                Object v = l.value;
                if (s.plural() && v instanceof Collection<?>) return e;
                if (Conv.to(s.type(), v) == Conv.FAIL && !(v instanceof List) && !(v instanceof Range))
                    return null;
            } else if (!Types.compatible(e.type(), s.type()) && !s.plural()) {
                return null;
            }
        }
        return e;
    }

    /**
     * Builds a dotted name from word (. word)*, e.g. util.max(1, 2) gives the name util.max and
     * the arguments 1 and 2. The ( must touch the name and its matching ) must be the last token
     * of the range.
     */
    private Expr tryCall(int from, int to) {
        // a(.b)+ followed by '('
        int j = from;
        StringBuilder name = new StringBuilder(sp.t[from].text());
        while (j + 2 < to && sp.t[j].kind() == Token.Kind.WORD && sp.t[j + 1].isSym(".")
                && sp.t[j + 2].kind() == Token.Kind.WORD) {
            name.append('.').append(sp.t[j + 2].text());
            j += 2;
        }
        if (j + 1 < to && sp.t[j + 1].isSym("(") && !sp.t[j + 1].spaceBefore()
                && sp.match[j + 1] == to - 1) {
            int open = j + 1, close = to - 1;
            List<Expr> args = new ArrayList<>();
            List<String> names = new ArrayList<>();
            boolean named = false;
            int start = open + 1;
            if (start < close) {
                for (int i = start; i <= close; i++) {
                    // Arguments are split at commas exactly one level inside the call's
                    // parentheses, so commas in nested calls or lists stay within their argument.
                    boolean end = (i == close) || (sp.t[i].isSym(",") && sp.depth[i] == sp.depth[open] + 1);
                    if (end) {
                        int argStart = start, argEnd = i;
                        String argName = null;
                        // A leading word followed by a colon, as in x: 5, names the argument; once
                        // any argument is named, the names array is passed with null entries for
                        // the positional ones.
                        if (argEnd - argStart >= 2 && sp.t[argStart].kind() == Token.Kind.WORD
                                && sp.t[argStart + 1].isSym(":")) {
                            argName = sp.t[argStart].text();
                            argStart += 2;
                            named = true;
                        }
                        // An empty argument, as in f(1,,2), records a failure at that comma and
                        // rejects the call; f() has no arguments and skips the loop.
                        if (argStart >= argEnd) {
                            fail(i, "Missing argument in call to " + name + "()", null);
                            return null;
                        }
                        Expr e = parse(argStart, argEnd);
                        if (e == null) return null;
                        args.add(e);
                        names.add(argName);
                        start = i + 1;
                    }
                }
            }
            String fn = name.toString();
            String[] keys = callKeys(fn);
            // Every call built is added to ctx.calls as soon as it is created, with its position
            // set to the start of the name.
            CallExpr c = new CallExpr(fn, keys,
                    args.toArray(new Expr[0]),
                    named ? names.toArray(new String[0]) : null);
            c.pos = sp.pos(from);
            ctx.calls.add(c);
            return c;
        }
        return null;
    }

    /**
     * Lists the names a call may resolve to, in lookup order, with duplicates removed and the
     * first occurrence kept. For a dotted name, the head is looked up as an import alias: imports
     * {m → ns} turn m.max into ns.max, then m.max.
     */
    private String[] callKeys(String fn) {
        List<String> keys = new ArrayList<>();
        int dot = fn.indexOf('.');
        if (dot > 0) {
            String head = fn.substring(0, dot).toLowerCase(Locale.ROOT);
            String ns = ctx.imports.get(head);
            if (ns != null) keys.add(ns + fn.substring(dot));
            keys.add(fn);
        } else {
            // For an undotted name, the order is: the current namespace first; then each distinct
            // import target that is not itself an import key; then imports that map a name to
            // itself; then the bare name. E.g. namespace game and imports {u → util} turn f into
            // game.f, util.f, f.
            if (!ctx.namespace.isEmpty()) keys.add(ctx.namespace + "." + fn);
            // imports: namespaces/aliases, matched by any of their functions
            for (String ns : new LinkedHashSet<>(ctx.imports.values()))
                if (!ns.isEmpty() && !ctx.imports.containsKey(ns)) keys.add(ns + "." + fn);
            for (Map.Entry<String, String> e : ctx.imports.entrySet())
                if (e.getKey().equals(e.getValue())) keys.add(e.getValue() + "." + fn);
            keys.add(fn);
        }
        return new ArrayList<>(new LinkedHashSet<>(keys)).toArray(new String[0]);
    }

    /** Single tokens, list/map literals and plain word phrases. */
    private Expr primary(int from, int to) {
        Token t = sp.t[from];
        if (to - from == 1) {
            switch (t.kind()) {
                case NUMBER -> {
                    String s = t.text();
                    // Text with a dot becomes a double; otherwise it is read as a long, and on
                    // NumberFormatException it falls back to a double, e.g. for
                    // 99999999999999999999, which is too large for a long.
                    if (s.indexOf('.') >= 0) return new Literal(Double.parseDouble(s));
                    try {
                        return new Literal(Long.parseLong(s));
                    } catch (NumberFormatException e) {
                        return new Literal(Double.parseDouble(s));
                    }
                }
                case STRING -> {
                    return parseText(t);
                }
                case VAR -> {
                    return parseVar(t, from);
                }
                case WORD -> {
                    // A word is first resolved as a name, then parsed as a type literal; only if
                    // both fail is an unknown-name failure recorded with suggestions.
                    Expr r = resolveName(t.text().toLowerCase(Locale.ROOT), from, to);
                    if (r != null) return r;
                    Object lit = Types.parseLiteral(t.text());
                    if (lit != null) return new Literal(lit);
                    fail(from, "Unknown name '" + t.text() + "'",
                            Suggest.hint(t.text(), knownNames()));
                    return null;
                }
                default -> {
                }
            }
        }
        // [a, b, c]
        if (t.isSym("[") && sp.match[from] == to - 1) return listLiteral(from, to);
        if (sp.allWords(from, to)) {
            // a phrase of words may be a known name or a literal
            String joined = sp.words(from, to);
            Expr r = resolveName(joined, from, to);
            if (r != null) return r;
            Object lit = Types.parseLiteral(joined);
            if (lit != null) return new Literal(lit);
            fail(from, "Unknown expression '" + sp.text(from, to) + "'",
                    Suggest.hint(joined, knownNames()));
            return null;
        }
        fail(from, "Could not understand '" + sp.text(from, to) + "'", null);
        return null;
    }

    /**
     * Collects suggestion candidates from locals, binds, event values, constants and globals; the
     * true, false and null keywords are not included.
     */
    private List<String> knownNames() {
        List<String> n = new ArrayList<>(ctx.scope.names.keySet());
        n.addAll(ctx.scope.binds.keySet());
        if (ctx.scope.event != null) n.addAll(ctx.scope.event.values.keySet());
        n.addAll(ctx.consts.keySet());
        n.addAll(reg.globals.keySet());
        return n;
    }

    /** Resolve a lower-case name in the current scope. */
    Expr resolveName(String lower, int from, int to) {
        Scope sc = ctx.scope;
        Integer slot = sc.names.get(lower);
        if (slot != null) {
            LocalVar v = new LocalVar(slot, lower);
            v.declared = sc.declared.get(lower);
            return v;
        }
        // Any loop- name except loop-index refers to the value slot of the innermost loop, e.g.
        // loop-player; outside a loop a failure is recorded.
        if (lower.equals("loop-value") || (lower.startsWith("loop-") && !lower.equals("loop-index"))) {
            if (!sc.loops.isEmpty())
                return new LocalVar(sc.loops.peek().valueSlot, "loop-value");
            fail(from, "'" + lower + "' can only be used inside a loop", null);
            return null;
        }
        if (lower.equals("loop-index")) {
            if (!sc.loops.isEmpty()) {
                Scope.LoopInfo l = sc.loops.peek();
                // Marks that the innermost loop's key slot is read, so the loop can keep its index
                // available.
                l.keyUsed = true;
                return new LocalVar(l.keySlot, "loop-index");
            }
            fail(from, "'loop-index' can only be used inside a loop", null);
            return null;
        }
        Supplier<Expr> b = sc.binds.get(lower);
        // The bind supplier is called on every resolution, so each use gets the node that supplier
        // returns at that time.
        if (b != null) return b.get();
        if (sc.event != null) {
            // An optional event- prefix of six characters is removed, so event-player and player
            // look up the same event value.
            String n = lower.startsWith("event-") ? lower.substring(6) : lower;
            EventValue ev = sc.event.values.get(n);
            if (ev != null) return new EventValueExpr(ev);
        }
        if (ctx.consts.containsKey(lower))
            return new Literal(ctx.consts.get(lower));
        Registry.Global g = reg.globals.get(lower);
        if (g != null) {
            // Globals resolve to a node that calls g.get() on every evaluation and applies the
            // result to the current frame, so they are read at run time, not at parse time.
            return new Expr() {
                @Override public Object eval(Frame fr) { return g.get().apply(fr); }
                @Override public Type type() { return g.type(); }
            };
        }
        // boolean and null keywords
        switch (lower) {
            case "true", "yes" -> { return new Literal(Boolean.TRUE); }
            case "false", "no" -> { return new Literal(Boolean.FALSE); }
            case "null", "none", "nothing" -> { return new Literal(null); }
            default -> { return null; }
        }
    }

    private Expr listLiteral(int open, int close) {
        int c = sp.match[open];
        // [] is an empty list and [:] is an empty map.
        if (c - open == 1) return new ListLit(new Expr[0], false);
        if (c - open == 2 && sp.t[open + 1].isSym(":"))
            return new MapLit(new Expr[0], new Expr[0]);
        // split top-level commas
        List<int[]> parts = new ArrayList<>();
        int start = open + 1;
        // Elements are split at commas one level inside the brackets; an empty element such as
        // [1,,2] or [1,] records a failure.
        for (int i = open + 1; i <= c; i++) {
            if (i == c || (sp.t[i].isSym(",") && sp.depth[i] == sp.depth[open] + 1)) {
                if (i == start) {
                    fail(i, "Empty list element", null);
                    return null;
                }
                parts.add(new int[]{start, i});
                start = i + 1;
            }
        }
        boolean map = false;
        // A colon in any element makes this a map, after which every element must contain one.
        for (int[] pr : parts)
            if (colon(pr[0], pr[1]) >= 0) map = true;
        if (map) {
            List<Expr> ks = new ArrayList<>(), vs = new ArrayList<>();
            for (int[] pr : parts) {
                int colonIdx = colon(pr[0], pr[1]);
                if (colonIdx < 0) {
                    fail(pr[0], "Map entries must look like key: value", null);
                    return null;
                }
                Expr k;
                // A single word before the colon becomes a text key, so [name: 1] uses the text
                // name, not the variable of that name; any other key is parsed as an expression.
                if (colonIdx == pr[0] + 1 && sp.t[pr[0]].kind() == Token.Kind.WORD)
                    k = new Literal(sp.t[pr[0]].text()); // bare word key
                else
                    k = parse(pr[0], colonIdx);
                Expr v = parse(colonIdx + 1, pr[1]);
                if (k == null || v == null) return null;
                ks.add(k);
                vs.add(v);
            }
            return new MapLit(ks.toArray(new Expr[0]), vs.toArray(new Expr[0]));
        }
        List<Expr> items = new ArrayList<>();
        for (int[] pr : parts) {
            Expr e = parse(pr[0], pr[1]);
            if (e == null) return null;
            items.add(e);
        }
        return new ListLit(items.toArray(new Expr[0]), false);
    }

    /**
     * Returns the first colon at the same depth as the part's first token, so in [a: [b: c]] only
     * the outer colon separates the key of the outer entry.
     */
    private int colon(int from, int to) {
        for (int i = from; i < to; i++)
            if (sp.t[i].isSym(":") && sp.depth[i] == sp.depth[from]) return i;
        return -1;
    }

    /** Quoted text literal -> Literal or concatenation of parts. */
    public Expr parseText(Token t) {
        String s = t.text();
        // Text without any percent sign is a plain literal.
        if (s.indexOf('%') < 0) return new Literal(s);
        List<Expr> parts = new ArrayList<>();
        StringBuilder lit = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '%') {
                // A doubled %% adds one literal percent sign and starts no interpolation.
                if (i + 1 < s.length() && s.charAt(i + 1) == '%') {
                    lit.append('%');
                    i += 2;
                    continue;
                }
                // skipInterp is taken as returning the index just after the closing percent sign,
                // since inner is cut from i + 1 to e - 1. E.g. HP: %x%! gives Literal HP: , then
                // x, then Literal !
                int e = Tokenizer.skipInterp(s, i);
                String inner = s.substring(i + 1, e - 1);
                if (lit.length() > 0) {
                    parts.add(new Literal(lit.toString()));
                    lit.setLength(0);
                }
                parts.add(subExpr(inner, t, i));
                i = e;
            } else {
                lit.append(ch);
                i++;
            }
        }
        if (lit.length() > 0) parts.add(new Literal(lit.toString()));
        // A text made of one literal run, e.g. 100%%, folds to a single literal. A lone %x% still
        // becomes a Concat, unless it folded to a text literal.
        if (parts.size() == 1 && parts.get(0) instanceof Literal l && l.value instanceof String) return l;
        return new Concat(parts.toArray(new Expr[0]));
    }

    private Expr subExpr(String inner, Token t, int off) {
        // The column passed is built from the token's column and the offset of the percent sign,
        // so errors in the inner expression point into the original line.
        List<Token> toks = Tokenizer.tokenize(inner, sp.file, sp.line, t.col() + 1 + off);
        // The nested parser shares ctx, so scope names and recorded calls are shared, but its memo
        // and failure state are its own; require therefore reports errors from inside the %...%
        // only.
        ExprParser sub = new ExprParser(ctx, new Span(toks, sp.file, sp.line));
        if (toks.isEmpty())
            throw VextentException.syntax("Empty %...% in text",
                    sp.pos(0).withCol(t.col() + off), "Put an expression between the percent signs.");
        return sub.require(0, toks.size(), "the expression inside %...%");
    }

    /** {name} / {name.sub} / {_local} / {list::name} variable token. */
    public Expr parseVar(Token t, int idx) {
        // E.g. {players.%uuid%.kills} splits into players, %uuid% and kills, with the middle
        // segment computed at run time; {list::*} ends in *, which sets wildcard and is removed,
        // leaving list.
        String s = t.text().strip();
        if (s.isEmpty())
            throw VextentException.syntax("Empty variable name", sp.pos(idx),
                    "Name the variable, for example {score} or {_temp}.");
        boolean local = s.startsWith("_");
        boolean wildcard = false;
        // split on '.' and '::' outside %...%
        List<String> segs = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Percent sections are copied whole, so dots or :: inside an interpolation do not
            // split the name.
            if (c == '%') {
                int e = Tokenizer.skipInterp(s, i);
                if (e < 0) throw VextentException.syntax("Unclosed %...% in variable name", sp.pos(idx), null);
                cur.append(s, i, e);
                i = e;
            } else if (c == '.') {
                segs.add(cur.toString());
                cur.setLength(0);
                i++;
            } else if (c == ':' && i + 1 < s.length() && s.charAt(i + 1) == ':') {
                segs.add(cur.toString());
                cur.setLength(0);
                i += 2;
            } else {
                cur.append(c);
                i++;
            }
        }
        segs.add(cur.toString());
        if (segs.get(segs.size() - 1).equals("*")) {
            wildcard = true;
            segs.remove(segs.size() - 1);
        }
        // The first segment must be plain and non-empty; {*} fails here because removing the *
        // leaves no segments.
        if (segs.isEmpty() || segs.get(0).isEmpty() || segs.get(0).contains("%"))
            throw VextentException.syntax("Invalid variable name '{" + s + "}'", sp.pos(idx),
                    "A variable must start with a plain name, like {players.%uuid%.kills}.");
        // '@option' variables are not native Vextent
        if (s.startsWith("@"))
            throw VextentException.syntax("Options like {" + s + "} are not part of Vextent scripts",
                    sp.pos(idx), "Use 'const NAME = value' or a 'config:' section, then refer to NAME or config.name. "
                            + "In .sk files options are converted automatically.");
        String[] parts = new String[segs.size()];
        Expr[] dyn = new Expr[segs.size()];
        for (int k = 0; k < segs.size(); k++) {
            String sg = segs.get(k);
            // Segments holding % become computed name expressions, and their fixed part is left
            // null.
            if (sg.indexOf('%') >= 0) {
                dyn[k] = segText(sg, t, idx);
                parts[k] = null;
            } else {
                if (sg.isEmpty())
                    throw VextentException.syntax("Empty segment in variable name '{" + s + "}'",
                            sp.pos(idx), "Remove the doubled dot.");
                // Fixed segments are lowercased, so variable names match regardless of case.
                parts[k] = sg.toLowerCase(Locale.ROOT);
            }
        }
        // A leading underscore makes the variable local, and its root keeps the underscore. A
        // plain {_x} becomes a LocalVar slot; dotted or wildcard locals become a VarExpr rooted at
        // that slot, while global variables use slot -1.
        if (local) {
            String root = parts[0];
            int slot = ctx.scope.slot(root);
            if (segs.size() == 1 && !wildcard) {
                LocalVar v = new LocalVar(slot, root);
                v.declared = ctx.scope.declared.get(root);
                return v;
            }
            return new VarExpr(true, slot, parts, dyn, wildcard);
        } else {
            return new VarExpr(false, -1, parts, dyn, wildcard);
        }
    }

    /** A variable segment that contains % expressions -> computed name string. */
    private Expr segText(String seg, Token t, int idx) {
        // Works like parseText but lowercases the literal runs to match the fixed segments; no %%
        // escape is handled here.
        List<Expr> parts = new ArrayList<>();
        StringBuilder lit = new StringBuilder();
        int i = 0;
        while (i < seg.length()) {
            char ch = seg.charAt(i);
            if (ch == '%') {
                int e = Tokenizer.skipInterp(seg, i);
                String inner = seg.substring(i + 1, e - 1);
                if (lit.length() > 0) {
                    parts.add(new Literal(lit.toString().toLowerCase(Locale.ROOT)));
                    lit.setLength(0);
                }
                parts.add(subExpr(inner, t, i));
                i = e;
            } else {
                lit.append(ch);
                i++;
            }
        }
        if (lit.length() > 0) parts.add(new Literal(lit.toString().toLowerCase(Locale.ROOT)));
        // A segment made of one part returns that part directly instead of a single-element
        // Concat.
        if (parts.size() == 1) return parts.get(0);
        return new Concat(parts.toArray(new Expr[0]));
    }
}
