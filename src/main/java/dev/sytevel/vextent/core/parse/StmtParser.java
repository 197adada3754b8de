/*
 * Turns indented source lines (Node trees) into statement AST nodes. block walks a list of sibling
 * lines and handles if/else-if/else chains and try/catch pairs itself, because those span several
 * siblings; every other line goes to simple. simple tokenizes the line into a Span and dispatches
 * on its lowercased first word for loops, tasks, flow, let and change statements. It then tries
 * registered sections and effects, then a function-call expression, and finally builds an error
 * with a suggestion. body recurses back into block for indented children, and loop parsing pushes
 * and pops a loop on the shared ctx.scope around that recursion.
 */
package dev.sytevel.vextent.core.parse;

import dev.sytevel.vextent.core.ast.Assignable;
import dev.sytevel.vextent.core.ast.ChangeMode;
import dev.sytevel.vextent.core.ast.ChangeStmt;
import dev.sytevel.vextent.core.ast.EffectStmt;
import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.ast.ExprStmt;
import dev.sytevel.vextent.core.ast.FlowStmt;
import dev.sytevel.vextent.core.ast.IfStmt;
import dev.sytevel.vextent.core.ast.LetStmt;
import dev.sytevel.vextent.core.ast.Literal;
import dev.sytevel.vextent.core.ast.LocalVar;
import dev.sytevel.vextent.core.ast.LoopStmt;
import dev.sytevel.vextent.core.ast.RangeExpr;
import dev.sytevel.vextent.core.ast.ReturnStmt;
import dev.sytevel.vextent.core.ast.SectionStmt;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.ast.TaskStmt;
import dev.sytevel.vextent.core.ast.ThrowStmt;
import dev.sytevel.vextent.core.ast.TryStmt;
import dev.sytevel.vextent.core.ast.UnsupportedStmt;
import dev.sytevel.vextent.core.ast.WaitStmt;
import dev.sytevel.vextent.core.ast.WhileStmt;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.func.CallExpr;
import dev.sytevel.vextent.core.lex.Node;
import dev.sytevel.vextent.core.lex.Token;
import dev.sytevel.vextent.core.lex.Tokenizer;
import dev.sytevel.vextent.core.syntax.EffectDef;
import dev.sytevel.vextent.core.syntax.Index;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.syntax.SectionDef;
import dev.sytevel.vextent.core.syntax.Suggest;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses statements from line trees into AST nodes.
 * Handles the block-level control flow, then hands each simple statement to
 * the section/effect/expression parsers.
 */
public final class StmtParser {

    /**
     * Shared parse context: it supplies the file, the scope stack, the lenient flag and
     * warning/error reporting, and it is passed on to every ExprParser created here.
     */
    private final ParseCtx ctx;
    private final Registry reg;

    public StmtParser(ParseCtx ctx) {
        this.ctx = ctx;
        this.reg = ctx.engine.registry;
    }

    /** Parses a block (list of sibling lines) into statements. Never throws for single bad lines in lenient mode. */
    public Stmt[] block(List<Node> nodes) {
        List<Stmt> out = new ArrayList<>();
        // i is also advanced inside the if and try branches to consume the else/catch siblings, so
        // the loop's own i++ then moves past them.
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            try {
                // firstWord reads only leading letters and underscores, so "if(" still yields
                // "if". A line starting with "{" yields "" and goes to simple.
                String w = firstWord(n);
                Stmt s;
                if (w.equals("if")) {
                    List<Expr> conds = new ArrayList<>();
                    List<Stmt[]> bodies = new ArrayList<>();
                    Stmt[] other = null;
                    Span sp = span(n);
                    ExprParser ep = new ExprParser(ctx, sp);
                    // The condition runs from token 1 up to, but not including, a trailing colon.
                    // For "if x > 1:" (5 tokens) this is require(1, 4). A missing colon is
                    // reported by body.
                    conds.add(ep.require(1, sp.length() - colonCut(sp), "the condition"));
                    bodies.add(body(n));
                    // Peeks at following siblings and consumes them only while their first word is
                    // "else". Any other line ends the chain and is parsed on the next iteration.
                    while (i + 1 < nodes.size()) {
                        Node nx = nodes.get(i + 1);
                        String nw = firstWord(nx);
                        if (!nw.equals("else")) break;
                        Span s2 = span(nx);
                        // An "else if" is recognised by its second token, so its condition starts
                        // at index 2 rather than 1.
                        if (s2.length() > 1 && s2.t[1].is("if")) {
                            i++;
                            ExprParser e2 = new ExprParser(ctx, s2);
                            conds.add(e2.require(2, s2.length() - colonCut(s2), "the condition"));
                            bodies.add(body(nx));
                        } else {
                            i++;
                            // A final else must be exactly the two tokens "else" and ":"; anything
                            // more is taken as a misplaced condition.
                            if (s2.length() != 2)
                                throw VextentException.syntax("'else' takes no condition", s2.pos(1),
                                        "Write 'else if <condition>:' to test another condition.");
                            other = body(nx);
                            // A plain else closes the chain, so no further else sibling is
                            // attached to this if.
                            break;
                        }
                    }
                    s = new IfStmt(conds.toArray(new Expr[0]), bodies.toArray(new Stmt[0][]), other);
                } else if (w.equals("else")) {
                    // Only reached for an else that no preceding if branch consumed.
                    throw VextentException.syntax("'else' without a matching 'if'", new Pos(ctx.file, n.line, n.col),
                            "An 'else' block must directly follow an 'if' or 'else if' block at the same indentation.");
                } else if (w.equals("try")) {
                    Stmt[] tb = body(n);
                    // The catch must be the very next sibling; the try body is parsed first, so
                    // errors inside it surface before this check.
                    if (i + 1 >= nodes.size() || !firstWord(nodes.get(i + 1)).equals("catch"))
                        throw VextentException.syntax("'try' block needs a 'catch' block", new Pos(ctx.file, n.line, n.col),
                                "Add 'catch:' or 'catch {_error}:' right after the try block.");
                    Node cn = nodes.get(i + 1);
                    i++;
                    Span cs = span(cn);
                    // -1 means no error variable. It is set only when tokens remain besides
                    // "catch" and the colon: "catch {_error}:" has 3 tokens, and 3 - 1 = 2 > 1.
                    int slot = -1;
                    if (cs.length() - colonCut(cs) > 1) {
                        ExprParser ep = new ExprParser(ctx, cs);
                        Expr v = ep.require(1, cs.length() - colonCut(cs), "the error variable");
                        if (!(v instanceof LocalVar)) throw VextentException.syntax("The error variable must be a local variable like {_error}", cs.pos(1), null);
                        slot = ((LocalVar) v).slot;
                    }
                    s = new TryStmt(tb, body(cn), slot);
                } else if (w.equals("catch")) {
                    throw VextentException.syntax("'catch' without a matching 'try'", new Pos(ctx.file, n.line, n.col), null);
                } else {
                    s = simple(n);
                }
                // Keeps a position an inner parser already set; otherwise uses the start of the
                // line.
                if (s.pos == null) s.pos = new Pos(ctx.file, n.line, n.col);
                out.add(s);
            } catch (VextentException e) {
                // Exceptions raised without a position are pinned to the start of the failing
                // line.
                if (e.pos == null) e.pos = new Pos(ctx.file, n.line, n.col);
                // In lenient mode the line is replaced by an UnsupportedStmt holding its stripped
                // text and the message, so the rest of the block still parses. A bad nested line
                // is handled by the nested block call, not here.
                if (ctx.lenient) {
                    ctx.warn(ErrorCategory.COMPAT, e.pos, "Unsupported syntax skipped: " + e.getMessage(),
                            e.hint != null ? e.hint : "The rest of the script still loads. This line will do nothing.");
                    UnsupportedStmt u = new UnsupportedStmt(n.text.strip(), e.getMessage());
                    u.pos = new Pos(ctx.file, n.line, n.col);
                    out.add(u);
                } else {
                    // In strict mode the error is reported through the context and no statement is
                    // added for this line.
                    ctx.error(e);
                }
            }
        }
        return out.toArray(new Stmt[0]);
    }

    private String firstWord(Node n) {
        String t = n.text.strip();
        int i = 0;
        while (i < t.length() && (Character.isLetter(t.charAt(i)) || t.charAt(i) == '_')) i++;
        return t.substring(0, i).toLowerCase(Locale.ROOT);
    }

    private Span span(Node n) {
        // Tokens carry the node's line and column, so positions from the span map back to the
        // source text.
        return new Span(Tokenizer.tokenize(n.text, ctx.file, n.line, n.col), ctx.file, n.line);
    }

    private int colonCut(Span sp) {
        // Returns 1 when the last token is the ":" symbol, else 0, so callers can subtract it from
        // a token range.
        return sp.length() > 0 && sp.t[sp.length() - 1].isSym(":") ? 1 : 0;
    }

    private Stmt[] body(Node n) {
        // Preconditions for any block-opening line: a trailing colon and at least one indented
        // child. The missing-colon position points just past the line's stripped text.
        if (!n.endsWithColon())
            throw VextentException.syntax("Missing ':' at the end of the line", new Pos(ctx.file, n.line, n.col + n.text.stripTrailing().length()),
                    "Lines that open a block must end with a colon.");
        if (n.children.isEmpty())
            throw VextentException.syntax("This block is empty", new Pos(ctx.file, n.line, n.col),
                    "Indent at least one statement below it.");
        // Recursing through block gives nested lines the same per-line lenient handling.
        return block(n.children);
    }

    /** Public helper: parses the body of a node. */
    public Stmt[] bodyOf(Node n) { return body(n); }

    private Stmt simple(Node n) {
        Span sp = span(n);
        int len = sp.length();
        Token first = sp.t[0];
        boolean colon = colonCut(sp) == 1;
        // A non-word first token (such as a variable) gives "", which matches no case below and
        // falls through to the effect and call attempts.
        String w = first.kind() == Token.Kind.WORD ? first.lower() : "";

        // A line without a trailing colon may not own children; this is rejected before any
        // parsing.
        if (!colon && n.hasChildren())
            throw VextentException.syntax("Unexpected indented block", new Pos(ctx.file, n.children.get(0).line, n.children.get(0).col),
                    "Statements that do not end with ':' cannot have an indented block below them.");

        ExprParser ep = new ExprParser(ctx, sp);
        // end excludes the trailing colon, so every range below stops before it.
        int end = len - (colon ? 1 : 0);

        // Holds a failure from change so that the section, effect and function-call attempts still
        // get a chance before it is rethrown.
        VextentException pending = null;
        switch (w) {
            case "loop" -> {
                if (!colon) throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(len - 1), null);
                Expr src;
                // For "loop 5 times:" the tokens are loop, 5, times, ":" and end = 3. end > 2
                // requires a count token, and tokens 1..2 become RangeExpr(1, count). Otherwise
                // everything after "loop" is the source.
                if (sp.t[end - 1].is("times") && end > 2) {
                    Expr cnt = ep.require(1, end - 1, "the repeat count");
                    src = new RangeExpr(new Literal(1L), cnt);
                } else src = ep.require(1, end, "the loop source");
                Scope sc = ctx.scope;
                // Opens a loop scope for the body. popLoop sits in finally so the scope stack
                // stays balanced even when the body throws. The key slot is passed only if the
                // body used it.
                var li = sc.pushLoop(true);
                Stmt[] b;
                try { b = body(n); } finally { sc.popLoop(); }
                return new LoopStmt(src, li.valueSlot, li.keyUsed ? li.keySlot : -1, b);
            }
            case "for" -> {
                if (!colon) throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(len - 1), null);
                int in = -1;
                // Only an "in" at bracket depth 0 counts, so an "in" inside a nested expression is
                // ignored.
                for (int i = 1; i < end; i++) if (sp.t[i].is("in") && sp.depth[i] == 0) { in = i; break; }
                if (in < 0) throw VextentException.syntax("Expected 'in' in for loop", sp.pos(1),
                        "Write: for {_item} in <list>:   or   for {_key}, {_value} in <map>:");
                int comma = -1;
                // With a comma, "for {_k}, {_v} in m:" makes the first variable the key and the
                // second the value. A single variable is the value.
                for (int i = 1; i < in; i++) if (sp.t[i].isSym(",")) { comma = i; break; }
                Expr a = ep.require(1, comma < 0 ? in : comma, "the loop variable");
                Expr b2 = comma < 0 ? null : ep.require(comma + 1, in, "the value variable");
                if (!(a instanceof LocalVar) || (b2 != null && !(b2 instanceof LocalVar)))
                    throw VextentException.syntax("Loop variables must be local variables like {_item}", sp.pos(1), null);
                Expr src = ep.require(in + 1, end, "the loop source");
                int valueSlot = ((LocalVar) (b2 != null ? b2 : a)).slot;
                int keySlot = b2 != null ? ((LocalVar) a).slot : -1;
                Scope sc = ctx.scope;
                // Without an explicit key variable, a hidden slot from sc.hidden() is reserved;
                // the LoopStmt keeps it only if the body used the key.
                var li = sc.pushLoop(valueSlot, keySlot >= 0 ? keySlot : sc.hidden());
                Stmt[] b;
                try { b = body(n); } finally { sc.popLoop(); }
                return new LoopStmt(src, valueSlot, keySlot >= 0 ? keySlot : (li.keyUsed ? li.keySlot : -1), b);
            }
            case "while" -> {
                if (!colon) throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(len - 1), null);
                Expr c = ep.require(1, end, "the condition");
                Scope sc = ctx.scope;
                sc.pushLoop(true);
                Stmt[] b;
                try { b = body(n); } finally { sc.popLoop(); }
                return new WhileStmt(c, b);
            }
            case "async", "sync" -> {
                // "async:" and "sync:" must be exactly the word and the colon; these tasks carry
                // no delay expression.
                if (!colon || len != 2)
                    throw VextentException.syntax("Write '" + w + ":' on its own line, followed by an indented block", sp.pos(0), null);
                return new TaskStmt(w.equals("async") ? TaskStmt.Kind.ASYNC : TaskStmt.Kind.SYNC, null, body(n));
            }
            case "after" -> {
                if (!colon) throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(len - 1),
                        "Write: after 5 seconds:");
                Expr t = ep.require(1, end, "the delay");
                return new TaskStmt(TaskStmt.Kind.AFTER, t, body(n));
            }
            case "wait" -> {
                // The current scope decides whether pausing is allowed; the hint shows functions
                // are one place where it is not.
                if (!ctx.scope.allowWait)
                    throw VextentException.syntax("'wait' is not allowed here", sp.pos(0),
                            "Functions run to completion without pausing. Use 'after <time>:' to schedule work, or move the 'wait' into an event, command or 'every' block.");
                if (end < 2) throw VextentException.syntax("'wait' needs a duration", sp.pos(0), "Example: wait 2 seconds");
                return new WaitStmt(ep.require(1, end, "the duration"));
            }
            case "return" -> {
                // A bare "return" (end == 1) produces a ReturnStmt with a null value.
                if (end == 1) return new ReturnStmt(null);
                return new ReturnStmt(ep.require(1, end, "the returned value"));
            }
            case "stop", "exit" -> {
                // "stop" and "exit" are synonyms and both produce STOP.
                if (end != 1) throw VextentException.syntax("'" + w + "' takes no arguments", sp.pos(1), null);
                return new FlowStmt(FlowStmt.Kind.STOP);
            }
            case "break" -> {
                if (end != 1) throw VextentException.syntax("'break' takes no arguments", sp.pos(1), null);
                return new FlowStmt(FlowStmt.Kind.BREAK);
            }
            case "continue" -> {
                if (end != 1) throw VextentException.syntax("'continue' takes no arguments", sp.pos(1), null);
                return new FlowStmt(FlowStmt.Kind.CONTINUE);
            }
            case "throw" -> {
                if (end < 2) throw VextentException.syntax("'throw' needs a message", sp.pos(0), "Example: throw \"Not enough coins\"");
                return new ThrowStmt(ep.require(1, end, "the error message"));
            }
            case "let" -> {
                // The minimum form is let, variable, "=", value, which is 4 tokens.
                if (end < 4) throw VextentException.syntax("Invalid 'let' declaration", sp.pos(0), "Write: let {_count}: integer = 0");
                // The variable token must name a local (leading "_") with no dotted path, which
                // makes the LocalVar cast at 282 hold.
                if (sp.t[1].kind() != Token.Kind.VAR || !sp.t[1].text().startsWith("_") || sp.t[1].text().contains("."))
                    throw VextentException.syntax("'let' declares a plain local variable like {_count}", sp.pos(1), null);
                int eq = -1;
                for (int i = 2; i < end; i++) if (sp.t[i].isSym("=")) { eq = i; break; }
                if (eq < 0) throw VextentException.syntax("'let' needs '= value'", sp.pos(end - 1), "Write: let {_count}: integer = 0");
                String name = sp.t[1].text().strip().toLowerCase(Locale.ROOT);
                // Tokens between the variable and "=" must be ":" plus a type. In "let {_count}:
                // integer = 0" the tokens are let(0), var(1), ":"(2), integer(3), "="(4), 0(5). So
                // eq = 4 and the type words are 3..4.
                if (eq > 2) {
                    if (!sp.t[2].isSym(":") || eq < 4)
                        throw VextentException.syntax("Expected ': type' after the variable", sp.pos(2), "Write: let {_count}: integer = 0");
                    String tn = sp.words(3, eq);
                    Type t = Types.byName(tn);
                    if (t == null) throw new VextentException(ErrorCategory.NAME,
                            "Unknown type '" + tn + "'", sp.pos(3), Suggest.hint(tn, Types.names()), null);
                    // The declared type is recorded under the lowercased name before the value and
                    // variable are parsed. Plural type names are stored as LIST.
                    ctx.scope.declared.put(name, Types.isPlural(tn) ? Types.LIST : t);
                }
                Expr value = ep.require(eq + 1, end, "the initial value");
                Expr v = ep.parseVar(sp.t[1], 1);
                return new LetStmt((LocalVar) v, value);
            }
            case "set", "add", "remove", "delete", "clear", "reset", "increase", "decrease", "subtract" -> {
                // A null from change means no form fit, and parsing falls through to effects. A
                // thrown error is deferred in pending.
                try { var s = change(w, sp, ep, end); if (s != null) return s; }
                catch (VextentException e) { pending = e; }
            }
        }

        // Generic effects / sections
        Stmt eff = effect(sp, ep, end, n, colon);
        if (eff != null) return eff;

        // Fallback: expression statement (function call)
        if (first.kind() == Token.Kind.WORD && end >= 3) {
            Expr e = ep.parse(0, end);
            if (e instanceof CallExpr c) {
                c.statement = true;
                return new ExprStmt(c);
            }
        }

        // A deferred change error takes priority over the expression parser's failure details.
        if (pending != null) throw pending;
        String msg = ep.failMessage();
        String hint = ep.failHint();
        int failAt = ep.failIndex();
        // The generic message replaces the parser's when there is none, or when it failed at or
        // before token 0 on a word that no effect starts with. The hint lists up to 4 distinct
        // effect patterns for the word, or else suggests the nearest effect word or keyword.
        if (msg == null || (failAt <= 0 && w.length() > 0 && !reg.effects.words().contains(w))) {
            msg = "Can't understand this statement";
            List<String> pats = new ArrayList<>();
            for (Index.Entry<EffectDef> en : reg.effects.candidates(w)) if (!pats.contains(en.pattern.source)) pats.add(en.pattern.source);
            if (!pats.isEmpty()) hint = "Patterns starting with '" + w + "': " + String.join("  |  ", pats.subList(0, Math.min(4, pats.size())));
            else {
                List<String> words = new ArrayList<>(reg.effects.words());
                words.addAll(List.of("set", "add", "remove", "delete", "if", "loop", "for", "while", "wait", "return",
                        "stop", "try", "async", "sync", "after", "let", "throw"));
                hint = Suggest.hint(w, words);
            }
            failAt = 0;
        }
        // A negative fail index is clamped to token 0.
        throw new VextentException(ErrorCategory.SYNTAX, msg, sp.pos(Math.max(failAt, 0)), hint, null);
    }

    /** Tries section then effect registries. */
    private Stmt effect(Span sp, ExprParser ep, int end, Node n, boolean colon) {
        Token first = sp.t[0];
        String fw = first.kind() == Token.Kind.WORD ? first.lower() : null;
        for (Index.Entry<SectionDef> en : reg.sections.candidates(fw)) {
            // The pattern is matched over tokens 0..end (colon excluded), with slot expressions
            // parsed by ep.slotParse. A null result means no match.
            Expr[] slots = PatternMatcher.match(en.variant, en.pattern.slotCount, sp, 0, end, ep::slotParse);
            if (slots == null) continue;
            if (!colon) throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(sp.length() - 1), null);
            return new SectionStmt(en.def, ep.wrap(en.pattern, slots), body(n));
        }
        for (Index.Entry<EffectDef> en : reg.effects.candidates(fw)) {
            Expr[] slots = PatternMatcher.match(en.variant, en.pattern.slotCount, sp, 0, end, ep::slotParse);
            if (slots == null) continue;
            // An effect may end with a colon when nothing is indented below it, but not when it
            // owns a block.
            if (colon && n.hasChildren())
                throw VextentException.syntax("'" + first.text() + "' does not take an indented block", sp.pos(0), null);
            return new EffectStmt(en.def, ep.wrap(en.pattern, slots));
        }
        return null;
    }

    // ---- assignment statements ----

    private int find(Span sp, String word, int from, int end) {
        // Returns the first depth-0 word token equal to the lowercase word within [from, end), or
        // -1 if there is none.
        for (int i = from; i < end; i++) if (sp.t[i].kind() == Token.Kind.WORD && sp.t[i].lower().equals(word) && sp.depth[i] == 0) return i;
        return -1;
    }

    private Assignable target(ExprParser ep, Span sp, int from, int to, String what) {
        // A null parse is passed back so callers can try another split. A parsed but
        // non-assignable expression throws instead.
        Expr e = ep.parse(from, to);
        if (e == null) return null;
        Assignable a = e.assignable();
        if (a == null) throw VextentException.syntax("'" + sp.text(from, to) + "' cannot be changed", sp.pos(from),
                "Only variables, properties (like 'health of player') and settable values can be changed.");
        return a;
    }

    private Stmt change(String w, Span sp, ExprParser ep, int end) {
        switch (w) {
            case "set" -> {
                VextentException last = null;
                // Tries each depth-0 "to" from left to right, so the target may itself contain
                // "to". The first split where both sides parse wins. Searching from 2 guarantees
                // at least one target token.
                for (int j = find(sp, "to", 2, end); j >= 0; j = find(sp, "to", j + 1, end)) {
                    try {
                        Assignable t = target(ep, sp, 1, j, "target");
                        if (t == null) continue;
                        Expr v = ep.parse(j + 1, end);
                        if (v == null) continue;
                        return new ChangeStmt(ChangeMode.SET, t, v);
                    } catch (VextentException e) { last = e; }
                }
                // If no split worked, the last parse error is rethrown. With a "to" present but
                // only null parses, control reaches the return null at the end, and effects are
                // tried instead.
                if (last != null) throw last;
                if (find(sp, "to", 2, end) < 0)
                    throw VextentException.syntax("'set' needs 'to <value>'", sp.pos(0), "Example: set {score} to 10");
            }
            case "add", "increase" -> {
                // "add v to t" puts the value first, and "increase t by v" puts the target first.
                // Both build an ADD change.
                String sep = w.equals("add") ? "to" : "by";
                int j = find(sp, sep, 2, end);
                if (j < 0) throw VextentException.syntax("'" + w + "' needs '" + sep + "'", sp.pos(0),
                        w.equals("add") ? "Example: add 5 to {coins}" : "Example: increase {coins} by 5");
                Expr v; Assignable t;
                if (w.equals("add")) { v = ep.parse(1, j); t = target(ep, sp, j + 1, end, "target"); }
                else { t = target(ep, sp, 1, j, "target"); v = ep.parse(j + 1, end); }
                if (t != null && v != null) return new ChangeStmt(ChangeMode.ADD, t, v);
            }
            case "remove", "subtract", "decrease" -> {
                // "remove/subtract v from t" puts the value first, and "decrease t by v" puts the
                // target first. All three build a REMOVE change.
                String sep = w.equals("decrease") ? "by" : "from";
                int j = find(sp, sep, 2, end);
                if (j < 0) throw VextentException.syntax("'" + w + "' needs '" + sep + "'", sp.pos(0),
                        w.equals("decrease") ? "Example: decrease {coins} by 5" : "Example: remove 5 from {coins}");
                Assignable t; Expr v;
                if (w.equals("decrease")) { t = target(ep, sp, 1, j, "target"); v = ep.parse(j + 1, end); }
                else { v = ep.parse(1, j); t = target(ep, sp, j + 1, end, "target"); }
                if (t != null && v != null) return new ChangeStmt(ChangeMode.REMOVE, t, v);
            }
            // Only delete, clear and reset reach this branch, because simple calls change only for
            // the listed words.
            default -> { // delete | clear | reset
                if (end < 2) throw VextentException.syntax("'" + w + "' needs something to act on", sp.pos(0),
                        "Example: " + w + " {score}");
                Assignable t = target(ep, sp, 1, end, "target");
                if (t == null) return null;
                // The mode follows the word, and these changes carry no value.
                return new ChangeStmt(w.equals("delete") ? ChangeMode.DELETE : w.equals("clear") ? ChangeMode.CLEAR : ChangeMode.RESET, t, null);
            }
        }
        return null;
    }
}
