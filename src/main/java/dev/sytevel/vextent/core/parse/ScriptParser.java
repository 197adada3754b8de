/*
 * Turns the raw lines of one script into a CompiledScript: parse has TreeReader build a tree of
 * indented nodes, then run walks the top-level nodes in three passes, first declarations that fill
 * the shared ParseCtx (namespace, imports, config, constants, enums, databases, declared
 * variables), then functions, then triggers, commands and webhooks. Each section handler makes a
 * fresh Scope and assigns it to ctx.scope before it creates an ExprParser or StmtParser, because
 * those parsers pick up the current scope from the context. Handlers report bad input by throwing
 * VextentException, which run passes to problem, so one broken section is recorded and the rest
 * still compile. After the passes, parse copies the diagnostics, calls, namespace, imports and
 * config gathered in the context into the result.
 */
package dev.sytevel.vextent.core.parse;

import dev.sytevel.vextent.core.ast.DeclareVarStmt;
import dev.sytevel.vextent.core.ast.EnumValue;
import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.ast.Literal;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.ast.VarExpr;
import dev.sytevel.vextent.core.error.Diagnostic;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.func.Fn;
import dev.sytevel.vextent.core.func.Param;
import dev.sytevel.vextent.core.lex.Node;
import dev.sytevel.vextent.core.lex.Token;
import dev.sytevel.vextent.core.lex.Tokenizer;
import dev.sytevel.vextent.core.lex.TreeReader;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.script.CmdExpr;
import dev.sytevel.vextent.core.script.CommandSpec;
import dev.sytevel.vextent.core.script.CompiledScript;
import dev.sytevel.vextent.core.script.CronExpr;
import dev.sytevel.vextent.core.script.EventTrigger;
import dev.sytevel.vextent.core.script.LifecycleTrigger;
import dev.sytevel.vextent.core.script.TimerTrigger;
import dev.sytevel.vextent.core.script.WebExpr;
import dev.sytevel.vextent.core.script.WebhookSpec;
import dev.sytevel.vextent.core.syntax.EventDef;
import dev.sytevel.vextent.core.syntax.Pattern;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.syntax.Suggest;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Splits a script into its sections (on, command, function, …) and compiles each one. */
public final class ScriptParser {
    /**
     * Shared parse state: current scope, namespace, imports, constants, config and collected
     * diagnostics, read and written by every handler here.
     */
    private final ParseCtx ctx;
    /**
     * The script being filled; handlers append their triggers, commands, functions and
     * declarations to its lists.
     */
    private final CompiledScript cs;
    /**
     * Registry of known events, searched by on() to match an event header against its patterns.
     */
    private final Registry reg;

    private ScriptParser(ParseCtx ctx, CompiledScript cs) {
        this.ctx = ctx;
        this.cs = cs;
        this.reg = ctx.engine.registry;
    }

    /**
     * Parses a whole script. Script errors collect into {@code cs.diagnostics}.
     */
    public static CompiledScript parse(Engine engine, String shownName, String file, Path origin,
                                       List<String> rawLines, String hash, boolean lenient) {
        // The lenient flag goes to both the result and the context; problem reads it from the
        // context to choose warning or error.
        CompiledScript cs = new CompiledScript(engine, shownName, file, origin, hash, lenient);
        ParseCtx ctx = new ParseCtx(engine, file, lenient);
        // constEval builds its frames on ctx.origin, so this must be set before any constant or
        // config value is evaluated.
        ctx.origin = cs;
        List<Node> nodes;
        try {
            // If the lines cannot even be split into a node tree, the script gets that single
            // diagnostic and no sections at all.
            nodes = TreeReader.read(rawLines, file);
        } catch (VextentException e) {
            cs.diagnostics.add(Diagnostic.of(e));
            return cs;
        }
        // Diagnostics and calls are copied only after all passes, so everything reported during
        // run ends up in the result.
        new ScriptParser(ctx, cs).run(nodes);
        cs.diagnostics.addAll(ctx.diags);
        cs.calls.addAll(ctx.calls);
        cs.namespace = ctx.namespace;
        cs.imports.putAll(ctx.imports);
        cs.config.putAll(ctx.config);
        return cs;
    }

    // ---------------- top-level sections ----------------

    private void problem(Node n, VextentException e) {
        // Exceptions thrown without a position get the node's own line and column, so every
        // reported problem points somewhere in the file.
        if (e.pos == null) {
            e.pos = new Pos(ctx.file, n.line, n.col);
        }
        // In lenient mode the section is dropped with a COMPAT warning, using the exception's hint
        // or a default note that the part will not run; otherwise it becomes an error.
        if (ctx.lenient) {
            ctx.warn(ErrorCategory.COMPAT, e.pos, "Skipped unsupported Skript section: " + e.getMessage(),
                    e.hint != null ? e.hint : "This part of the script will not run.");
        } else {
            ctx.error(e);
        }
    }

    private Span span(Node n) {
        // Tokenizes only the node's own header text, not its indented children; tokens keep the
        // node's file, line and column for error positions.
        return new Span(Tokenizer.tokenize(n.text, ctx.file, n.line, n.col), ctx.file, n.line);
    }

    private static int cut(Span sp) {
        // Returns 1 when the last token is ':' so callers can exclude it: for "on player join:"
        // the span has 4 tokens and end becomes 3. An empty span gives 0.
        return sp.length() > 0 && sp.t[sp.length() - 1].isSym(":") ? 1 : 0;
    }

    /**
     * Reads the leading run of letters and underscores, lowercased: "Command /spawn:" gives
     * "command" and "async function f():" gives "async". A line starting with another character,
     * such as "/spawn", gives an empty word and later fails as an unknown section.
     */
    private String first(Node n) {
        String t = n.text.strip();
        int i = 0;
        while (i < t.length() && (Character.isLetter(t.charAt(i)) || t.charAt(i) == '_')) {
            i++;
        }
        return t.substring(0, i).toLowerCase(Locale.ROOT);
    }

    private void run(List<Node> nodes) {
        // Tracks handled nodes by object identity, not equals, so the later passes skip exactly
        // the nodes pass 1 consumed or rejected.
        Set<Node> done = Collections.newSetFromMap(new IdentityHashMap<>());

        // Pass 1: declarations that functions and triggers resolve names against.
        for (Node n : nodes) {
            String w = first(n);
            try {
                switch (w) {
                    case "namespace" -> {
                        namespace(n);
                        done.add(n);
                    }
                    case "import" -> {
                        importStmt(n);
                        done.add(n);
                    }
                    case "meta", "metadata" -> {
                        // Lines under meta that are not "key: value" are skipped silently here,
                        // unlike config and database where they raise an error.
                        for (Node c : n.children) {
                            String[] kv = kv(c);
                            if (kv != null) {
                                cs.meta.put(kv[0], kv[1]);
                            }
                        }
                        done.add(n);
                    }
                    case "config", "options" -> {
                        configSection(n);
                        done.add(n);
                    }
                    case "const" -> {
                        constant(n);
                        done.add(n);
                    }
                    case "enum" -> {
                        enumDecl(n);
                        done.add(n);
                    }
                    case "database" -> {
                        database(n);
                        done.add(n);
                    }
                    case "variable" -> {
                        declareVariable(n);
                        done.add(n);
                    }
                    default -> {
                    }
                }
            } catch (VextentException e) {
                problem(n, e);
                // A failed declaration is still marked done, so the later passes neither retry it
                // nor report it a second time as an unknown section.
                done.add(n);
            }
        }

        // Pass 2: functions (so forward references resolve), then everything else.
        for (Node n : nodes) {
            if (done.contains(n)) {
                continue;
            }
            String w = first(n);
            // "async" or "local" counts as a function only when the text continues with function;
            // any other line starting with those words falls to the third pass and is rejected as
            // an unknown section.
            if (w.equals("function") || w.equals("async") && isAsyncFn(n) || w.equals("local") && isLocalFn(n)) {
                try {
                    function(n);
                } catch (VextentException e) {
                    problem(n, e);
                }
            }
        }
        for (Node n : nodes) {
            if (done.contains(n)) {
                continue;
            }
            String w = first(n);
            // Same test as the function pass, so functions, including ones that failed, are not
            // handled a second time here.
            if (w.equals("function") || w.equals("async") && isAsyncFn(n) || w.equals("local") && isLocalFn(n)) {
                continue;
            }
            try {
                switch (w) {
                    case "on" -> on(n);
                    // Top-level commands are parsed with sub=false, which requires the '/' before
                    // the name and allows subcommand children.
                    case "command" -> cs.commands.add(command(n, false, null));
                    case "every" -> every(n);
                    case "at" -> at(n);
                    case "cron" -> cron(n);
                    case "webhook" -> webhook(n);
                    default -> {
                        // Used only for the error text: Suggest.hint proposes the closest name to
                        // the mistyped word, and the full list is shown when it finds none.
                        List<String> known = List.of("on", "command", "function", "every", "at", "cron",
                                "config", "const", "enum", "database", "variable", "webhook", "import", "namespace", "meta");
                        // The message shows the first whitespace-separated word of the raw line,
                        // not w, so a line like "/spawn" is quoted as written.
                        throw new VextentException(ErrorCategory.SYNTAX,
                                "Unknown top-level section '" + n.text.strip().split("\\s+")[0] + "'",
                                new Pos(ctx.file, n.line, n.col),
                                Suggest.hint(w, known) != null ? Suggest.hint(w, known)
                                        : "Top-level sections are: " + String.join(", ", known), null);
                    }
                }
            } catch (VextentException e) {
                problem(n, e);
            }
        }
    }

    /**
     * Accepts "variable {name} = value" or "variable {name}: type = value". For "variable {coins}:
     * number = 0" the tokens are variable, {coins}, ':', number, '=', 0, so eq is 4 and the type
     * words are token 3 alone.
     */
    private void declareVariable(Node n) {
        Span sp = span(n);
        int end = sp.length();
        String usage = "Write: variable {coins}: number = 0";
        // Four tokens is the shortest valid form: keyword, variable, '=', and a one-token value.
        if (end < 4 || sp.t[1].kind() != Token.Kind.VAR) {
            throw VextentException.syntax("Invalid variable declaration", sp.pos(0), usage);
        }
        String raw = sp.t[1].text().strip();
        if (raw.startsWith("_") || raw.contains("%")) {
            throw VextentException.syntax("Declared variables are global; the name cannot start with _ or contain %...%",
                    sp.pos(1), usage);
        }
        // optional ": type" then "= default"
        int eq = -1;
        for (int i = 2; i < end; i++) {
            if (sp.t[i].isSym("=")) {
                eq = i;
                break;
            }
        }
        if (eq < 0) {
            throw VextentException.syntax("A declared variable needs a default value: '= value'", sp.pos(end - 1), usage);
        }
        Type type = null;
        boolean plural = false;
        if (eq > 2) {
            // Anything between the variable and '=' must be ':' followed by at least one type
            // word, which needs eq to be 4 or more.
            if (!sp.t[2].isSym(":") || eq < 4) {
                throw VextentException.syntax("Expected ': type' after the variable", sp.pos(2), usage);
            }
            String tn = sp.words(3, eq);
            type = Types.byName(tn);
            if (type == null) {
                throw new VextentException(ErrorCategory.NAME, "Unknown type '" + tn + "'",
                        sp.pos(3), Suggest.hint(tn, Types.names()), null);
            }
            plural = Types.isPlural(tn);
        }
        Scope scope = new Scope();
        // The fresh scope must be in ctx before the ExprParser is built; its final size sizes the
        // frame of the load trigger below.
        ctx.scope = scope;
        ExprParser ep = new ExprParser(ctx, sp);
        Expr def = ep.require(eq + 1, end, "the default value");
        Expr v = ep.parseVar(sp.t[1], 1);
        if (!(v instanceof VarExpr ve)) {
            throw VextentException.syntax("Could not read the variable name", sp.pos(1), usage);
        }
        // Records the lowercased name with "any", the type name, or "list of" plus the type name
        // when the type word is plural.
        cs.declaredVars.put(raw.toLowerCase(Locale.ROOT), type == null ? "any" : (plural ? "list of " : "") + type.name);
        var body = new Stmt[]{new DeclareVarStmt(ve, def, type, plural)};
        // registered at the front of the load triggers
        cs.loads.add(0, new LifecycleTrigger(cs, "variable " + raw, n.line, body, Math.max(scope.size, 1)));
    }

    /**
     * Accepts webhook "/path": or webhook "/path" method:, where the method is one of five HTTP
     * verbs in any case; without a method the webhook accepts any.
     */
    private void webhook(Node n) {
        Span sp = span(n);
        int end = sp.length() - cut(sp);
        String usage = "Write: webhook \"/vote\" post:";
        if (!n.endsWithColon()) {
            throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(sp.length() - 1), null);
        }
        if (end < 2 || sp.t[1].kind() != Token.Kind.STRING) {
            throw VextentException.syntax("A webhook needs a path in quotes", sp.pos(Math.min(1, sp.length() - 1)), usage);
        }
        String path = sp.t[1].text();
        if (!path.startsWith("/") || path.contains("?") || path.contains(" ")) {
            throw VextentException.syntax("Webhook paths start with / and have no spaces or '?'", sp.pos(1), usage);
        }
        // A trailing slash is dropped except for the root, so "/vote/" becomes "/vote" while "/"
        // stays "/".
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String method = null;
        // end already excludes the final ':', so 3 means exactly one token after the path, which
        // must be the method.
        if (end == 3) {
            String m = sp.t[2].text().toUpperCase(Locale.ROOT);
            if (!List.of("GET", "POST", "PUT", "DELETE", "PATCH").contains(m)) {
                throw VextentException.syntax("Unknown method '" + sp.t[2].text() + "'", sp.pos(2),
                        "Use get, post, put, delete or patch, or leave it out to accept any.");
            }
            method = m;
        } else if (end > 3) {
            throw VextentException.syntax("Unexpected text after the webhook path", sp.pos(3), usage);
        }
        if (n.children.isEmpty()) {
            throw VextentException.syntax("This webhook has no body", new Pos(ctx.file, n.line, n.col),
                    "Indent the statements below it.");
        }
        Scope scope = new Scope();
        // the request is exposed to the body through these bound names
        scope.binds.put("request-body", () -> new WebExpr(WebExpr.Kind.BODY));
        scope.binds.put("request-method", () -> new WebExpr(WebExpr.Kind.METHOD));
        scope.binds.put("request-path", () -> new WebExpr(WebExpr.Kind.PATH));
        scope.binds.put("request-ip", () -> new WebExpr(WebExpr.Kind.IP));
        scope.binds.put("request-headers", () -> new WebExpr(WebExpr.Kind.HEADERS));
        scope.binds.put("request-query", () -> new WebExpr(WebExpr.Kind.QUERY));
        scope.binds.put("request-json", () -> new WebExpr(WebExpr.Kind.JSON));
        ctx.scope = scope;
        Stmt[] body = new StmtParser(ctx).block(n.children);
        var w = new WebhookSpec(cs, n.line, method, path, body, Math.max(scope.size, 1));
        // The duplicate check compares key() against earlier webhooks of this script only, and
        // runs after the body is parsed, so body errors are reported first.
        for (var other : cs.webhooks) {
            if (other.key().equals(w.key())) {
                throw VextentException.syntax("Webhook " + path + " is defined twice in this script",
                        new Pos(ctx.file, n.line, n.col), null);
            }
        }
        cs.webhooks.add(w);
    }

    private boolean isAsyncFn(Node n) {
        // Both checks compare the lowercased text prefix, so the words must be separated by
        // exactly one space to be recognised.
        String s = n.text.strip().toLowerCase(Locale.ROOT);
        return s.startsWith("async function") || s.startsWith("async local function");
    }

    private boolean isLocalFn(Node n) {
        String s = n.text.strip().toLowerCase(Locale.ROOT);
        return s.startsWith("local function") || s.startsWith("local async function");
    }

    /** Splits "key: value" or "key:" into a pair, or null when it isn't one. */
    private String[] kv(Node n) {
        String t = n.text.strip();
        int colon = -1;
        boolean q = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '"') {
                q = !q;
            } else if (c == ':' && !q) {
                colon = i;
                break;
            }
        }
        if (colon < 0) {
            return null;
        }
        String key = t.substring(0, colon).strip().toLowerCase(Locale.ROOT);
        String value = t.substring(colon + 1).strip();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
        }
        return new String[]{key, value};
    }

    // ---------------- declarations ----------------

    private void namespace(Node n) {
        Span sp = span(n);
        // Exactly two tokens: the keyword and one word, stored lowercased.
        if (sp.length() != 2 || sp.t[1].kind() != Token.Kind.WORD) {
            throw VextentException.syntax("Write: namespace <name>", sp.pos(0), "Example: namespace rewards");
        }
        // Each namespace line overwrites the previous one; since functions are built after pass 1,
        // all functions get the last namespace written in the file.
        ctx.namespace = sp.t[1].lower();
    }

    private void importStmt(Node n) {
        Span sp = span(n);
        if (sp.length() == 2 && sp.t[1].kind() == Token.Kind.WORD) {
            // The map goes from the name used in the script to the namespace: "import economy"
            // maps economy to itself, "import economy as eco" maps eco to economy.
            ctx.imports.put(sp.t[1].lower(), sp.t[1].lower());
            return;
        }
        if (sp.length() == 4 && sp.t[2].is("as") && sp.t[1].kind() == Token.Kind.WORD
                && sp.t[3].kind() == Token.Kind.WORD) {
            ctx.imports.put(sp.t[3].lower(), sp.t[1].lower());
            return;
        }
        throw VextentException.syntax("Write: import <namespace>   or   import <namespace> as <alias>", sp.pos(0), null);
    }

    private Object constEval(Expr e) {
        // Evaluates at parse time in a new frame of at least 8 slots on this script; any
        // evaluation error becomes a syntax error at the expression's position.
        Frame f = new Frame(ctx.engine, ctx.origin, Math.max(ctx.scope.size, 8));
        try {
            return e.eval(f);
        } catch (VextentException ex) {
            throw VextentException.syntax("This value must be computable when the script loads: " + ex.getMessage(),
                    e.pos, "Constants and config values cannot depend on events, variables or the server state.");
        }
    }

    /** Resolves one config value as an expression ("10", "5 seconds", "\"text\""), or text when it isn't. */
    private Object valueOf(String text, Node n) {
        // Never throws for bad text: tokenizer errors, unparseable input and evaluation errors all
        // fall back to the text itself, and blank text becomes an empty string.
        Span sp;
        try {
            sp = new Span(Tokenizer.tokenize(text, ctx.file, n.line, n.col), ctx.file, n.line);
        } catch (VextentException e) {
            return text;
        }
        if (sp.length() == 0) {
            return "";
        }
        ExprParser ep = new ExprParser(ctx, sp);
        try {
            Expr e = ep.parse(0, sp.length());
            if (e == null) {
                return text;
            }
            return constEval(e);
        } catch (VextentException e) {
            return text; // keep it as plain text
        }
    }

    /**
     * Builds an ordered map; a line with children and an empty value becomes a nested map built
     * the same way, and a repeated key overwrites the earlier one.
     */
    private Map<String, Object> configMap(List<Node> children, Node owner) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Node c : children) {
            String[] kv = kv(c);
            if (kv == null) {
                throw VextentException.syntax("Expected 'key: value'", new Pos(ctx.file, c.line, c.col), null);
            }
            if (c.hasChildren() && kv[1].isEmpty()) {
                m.put(kv[0], configMap(c.children, c));
            } else {
                // The raw value, so "key: 5" stays the number 5 and "key: 5 seconds" a time span.
                String raw = c.text.strip();
                // Splits at the first ':' of the raw line, so the value keeps its quotes and can
                // be parsed as a text literal rather than read as bare words.
                int i = raw.indexOf(':');
                m.put(kv[0], valueOf(raw.substring(i + 1).strip(), c));
            }
        }
        return m;
    }

    private void configSection(Node n) {
        // Several config sections merge into the same map, with later keys overriding earlier
        // ones.
        ctx.config.putAll(configMap(n.children, n));
        // Stores the config map object itself as the constant "config", so keys added by later
        // config sections are visible through it too.
        ctx.consts.put("config", ctx.config);
    }

    private void constant(Node n) {
        Span sp = span(n);
        // Needs at least const, a name word, '=' and one value token; the name is stored
        // lowercased.
        if (sp.length() < 4 || sp.t[1].kind() != Token.Kind.WORD || !sp.t[2].isSym("=")) {
            throw VextentException.syntax("Write: const NAME = value", sp.pos(0), "Example: const MAX_HOMES = 5");
        }
        ExprParser ep = new ExprParser(ctx, sp);
        Expr e = ep.require(3, sp.length(), "the constant value");
        // The value is computed once, at parse time, and stored as a plain object, not as an
        // expression.
        ctx.consts.put(sp.t[1].lower(), constEval(e));
    }

    private void enumDecl(Node n) {
        Span sp = span(n);
        if (sp.length() < 2 || sp.t[1].kind() != Token.Kind.WORD) {
            throw VextentException.syntax("Write: enum Name: A, B, C", sp.pos(0), null);
        }
        String name = sp.t[1].text();
        List<String> names = new ArrayList<>();
        // Values may follow the name on the line or sit on indented lines, comma separated.
        int i = 2;
        // The ':' after the enum name is optional, so both "enum Rank: A, B" and "enum Rank A, B"
        // are read.
        if (i < sp.length() && sp.t[i].isSym(":")) {
            i++;
        }
        for (; i < sp.length(); i++) {
            var t = sp.t[i];
            // Commas and colons between values are skipped, so the values on the header line only
            // need to be plain word tokens.
            if (t.isSym(",") || t.isSym(":")) {
                continue;
            }
            if (t.kind() != Token.Kind.WORD) {
                throw VextentException.syntax("Enum values must be plain names", sp.pos(i), null);
            }
            names.add(t.text());
        }
        for (Node c : n.children) {
            // Child lines are split on commas and trimmed without the word check used for the
            // header line.
            for (String part : c.text.strip().split(",")) {
                if (!part.isBlank()) {
                    names.add(part.strip());
                }
            }
        }
        if (names.isEmpty()) {
            throw VextentException.syntax("An enum needs at least one value", sp.pos(0), "Example: enum Rank: MEMBER, VIP, ADMIN");
        }
        Map<String, Object> vals = new LinkedHashMap<>();
        // Ordinals follow the written order from 0: "enum Rank: MEMBER, VIP, ADMIN" gives member
        // 0, vip 1, admin 2. A repeated value replaces the earlier entry but keeps counting, so A,
        // B, A maps a to ordinal 2.
        int ordinal = 0;
        for (String x : names) {
            vals.put(x.toLowerCase(Locale.ROOT), new EnumValue(name, x, ordinal++));
        }
        // Enums go into the same map as constants under the lowercased name, so an enum and a
        // const with that name replace each other, the later one winning.
        ctx.consts.put(name.toLowerCase(Locale.ROOT), vals);
    }

    private void database(Node n) {
        Span sp = span(n);
        if (sp.length() < 2 || sp.t[1].kind() != Token.Kind.STRING) {
            throw VextentException.syntax("Write: database \"name\":", sp.pos(0), null);
        }
        Map<String, String> opts = new LinkedHashMap<>();
        for (Node c : n.children) {
            String[] kv = kv(c);
            if (kv == null) {
                throw VextentException.syntax("Expected 'key: value'", new Pos(ctx.file, c.line, c.col), null);
            }
            opts.put(kv[0], kv[1]);
        }
        // Only the presence of type is checked here; the options are stored as the strings kv
        // returned.
        if (!opts.containsKey("type")) {
            throw VextentException.syntax("A database needs a 'type:' (sqlite, mysql, mariadb, json, yaml)",
                    new Pos(ctx.file, n.line, n.col), null);
        }
        cs.databases.add(new CompiledScript.DbDecl(sp.t[1].text(), opts, n.line));
    }

    // ---------------- functions ----------------

    private void function(Node n) {
        // Reads "[async] [local] function name(params) [-> type]:". The modifiers may come in any
        // order before function, and any other word there is an error.
        Span sp = span(n);
        int len = sp.length();
        int end = len - cut(sp);
        int i = 0;
        boolean async = false, local = false;
        while (i < end && !sp.t[i].is("function")) {
            if (sp.t[i].is("async")) {
                async = true;
            } else if (sp.t[i].is("local")) {
                local = true;
            } else {
                throw VextentException.syntax("Unexpected '" + sp.t[i].text() + "' before 'function'", sp.pos(i), null);
            }
            i++;
        }
        i++; // "function"
        if (i >= end || sp.t[i].kind() != Token.Kind.WORD) {
            throw VextentException.syntax("Function needs a name", sp.pos(Math.min(i, len - 1)),
                    "Write: function name(param: type, ...) -> type:");
        }
        String name = sp.t[i].text();
        i++;
        // match[i] holds the index of the matching ')', and a negative value means the '(' is
        // unclosed.
        if (i >= end || !sp.t[i].isSym("(") || sp.match[i] < 0) {
            throw VextentException.syntax("Expected '(' after the function name", sp.pos(Math.min(i, len - 1)),
                    "Write: function " + name + "(param: type) -> type:");
        }
        int open = i, close = sp.match[i];

        Type ret = null;
        boolean retPlural = false;
        int after = close + 1;
        // Any tokens after ')' must start with "->"; all the words up to the final ':' form the
        // return type name.
        if (after < end) {
            if (!sp.t[after].isSym("->")) {
                throw VextentException.syntax("Expected '->' before the return type", sp.pos(after),
                        "Write: function " + name + "(...) -> integer:");
            }
            String tn = sp.words(after + 1, end);
            ret = Types.byName(tn);
            if (ret == null) {
                throw new VextentException(ErrorCategory.NAME, "Unknown return type '" + tn + "'",
                        sp.pos(after + 1), Suggest.hint(tn, Types.names()), null);
            }
            retPlural = Types.isPlural(tn);
        }
        if (!n.endsWithColon()) {
            throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(len - 1), null);
        }

        Scope scope = new Scope();
        // Function bodies get a scope marked as a function scope, with waiting turned off.
        scope.function = true;
        scope.allowWait = false;
        // Unlike the other handlers, this restores the previous scope in the finally block, even
        // when parsing throws.
        Scope saved = ctx.scope;
        ctx.scope = scope;
        try {
            ExprParser ep = new ExprParser(ctx, sp);
            List<Param> params = new ArrayList<>();
            int start = open + 1;
            // Scans up to and including ')' and splits at commas one level deeper than '(' so
            // commas inside nested brackets of a default value do not split. ')' itself closes the
            // last parameter.
            for (int k = open + 1; k <= close; k++) {
                boolean last = k == close;
                if (last || sp.t[k].isSym(",") && sp.depth[k] == sp.depth[open] + 1) {
                    // "()" ends here with no parameters, while an empty slot such as the one left
                    // by "(a: integer,)" is reported as an empty parameter.
                    if (k == start) {
                        if (last && params.isEmpty()) {
                            break;
                        }
                        throw VextentException.syntax("Empty parameter", sp.pos(k), null);
                    }
                    params.add(param(sp, ep, start, k, scope, params.size()));
                    start = k + 1;
                }
            }

            Fn fn = new Fn(ctx.namespace, name, params.toArray(new Param[0]), ret, retPlural);
            fn.async = async;
            fn.local = local;
            fn.origin = cs;
            fn.pos = new Pos(ctx.file, n.line, n.col);
            fn.owner = "script:" + cs.name;
            if (n.children.isEmpty()) {
                throw VextentException.syntax("This function has no body", new Pos(ctx.file, n.line, n.col),
                        "Indent the function's statements below it.");
            }
            fn.body = new StmtParser(ctx).block(n.children);
            // Read after the body is parsed, because body locals take slots in the same scope as
            // the parameters.
            fn.scopeSize = Math.max(scope.size, 1);
            cs.functions.add(fn);
        } finally {
            ctx.scope = saved;
        }
    }

    /**
     * Parses "name: type", optionally followed by '?' for optional, "= default", or "..." for a
     * rest parameter. For "amount: integer = 1" the '=' is at from+3, so the type is just
     * "integer".
     */
    private Param param(Span sp, ExprParser ep, int from, int to, Scope scope, int index) {
        boolean rest = false;
        // A trailing "..." is three separate '.' tokens; it is removed before the rest of the
        // parameter is read.
        if (to - from >= 3 && sp.t[to - 1].isSym(".") && sp.t[to - 2].isSym(".") && sp.t[to - 3].isSym(".")) {
            rest = true;
            to -= 3;
        }
        if (to - from < 3 || sp.t[from].kind() != Token.Kind.WORD
                || !sp.t[from + 1].isSym(":")) {
            throw VextentException.syntax("Parameters look like 'name: type'", sp.pos(from), "Example: amount: integer = 1");
        }
        String name = sp.t[from].lower();
        if (scope.names.containsKey(name)) {
            throw VextentException.syntax("Duplicate parameter '" + name + "'", sp.pos(from), null);
        }
        // find '=' at the parameter's own depth
        int eq = -1;
        // Only '=' at the parameter's own bracket depth counts, so an '=' nested inside the
        // default value cannot end the type.
        for (int k = from + 2; k < to; k++) {
            if (sp.t[k].isSym("=") && sp.depth[k] == sp.depth[from]) {
                eq = k;
                break;
            }
        }
        int typeEnd = eq < 0 ? to : eq;
        boolean optional = false;
        // "target: player?" marks the parameter optional; with no default given, its default
        // becomes a literal null.
        if (typeEnd > from + 2 && sp.t[typeEnd - 1].isSym("?")) {
            optional = true;
            typeEnd--;
        }
        String tn = sp.words(from + 2, typeEnd);
        Type t = Types.byName(tn);
        if (t == null) {
            throw new VextentException(ErrorCategory.NAME, "Unknown type '" + tn + "'",
                    sp.pos(from + 2), Suggest.hint(tn, Types.names()), null);
        }
        boolean plural = Types.isPlural(tn);

        int slot = scope.slot(name);
        // The parameter is reachable under both its name and an underscore-prefixed name, sharing
        // one slot and one declared type.
        scope.names.put("_" + name, slot);
        Expr def = null;
        if (eq >= 0) {
            def = ep.require(eq + 1, to, "the default value");
        } else if (optional) {
            def = new Literal(null);
        }
        scope.declared.put(name, plural ? Types.LIST : t);
        scope.declared.put("_" + name, plural ? Types.LIST : t);
        // A plural type name or a "..." suffix makes the parameter variadic; only the suffix sets
        // the rest flag.
        boolean variadic = plural || rest;
        return new Param(name, t, variadic, def, slot, rest);
    }

    // ---------------- on ----------------

    private void on(Node n) {
        Span sp = span(n);
        int end = sp.length() - cut(sp);
        if (end < 2) {
            throw VextentException.syntax("Write: on <event>:", sp.pos(0), "Example: on player join:");
        }
        if (!n.endsWithColon()) {
            throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(sp.length() - 1), null);
        }

        // lifecycle shortcuts
        String head = sp.allWords(1, end) ? sp.words(1, end) : "";
        // Shortcuts are checked only when everything after on is plain words and before the
        // modifiers are stripped, so "on load with priority high" is sent to the registry instead.
        if (head.equals("load") || head.equals("script load") || head.equals("enable")) {
            cs.loads.add(lifecycle(n, "on load"));
            return;
        }
        if (head.equals("unload") || head.equals("script unload") || head.equals("disable")) {
            cs.unloads.add(lifecycle(n, "on unload"));
            return;
        }

        // optional modifiers
        String priority = null;
        boolean ignoreCancelled = true;
        // Strips trailing modifiers from the end in any order. For "on player join with priority
        // high ignoring cancelled:" end starts at 8, drops to 6 for "ignoring cancelled", then to
        // 3 for the priority, leaving "player join" as the event.
        while (true) {
            if (end >= 4 && sp.t[end - 3].is("with") && sp.t[end - 2].is("priority")
                    && sp.t[end - 1].kind() == Token.Kind.WORD) {
                String p = sp.t[end - 1].lower();
                if (!List.of("lowest", "low", "normal", "high", "highest", "monitor").contains(p)) {
                    throw VextentException.syntax("Unknown priority '" + p + "'", sp.pos(end - 1),
                            "Use lowest, low, normal, high, highest or monitor.");
                }
                priority = p;
                end -= 3;
                continue;
            }
            if (end >= 3 && (sp.t[end - 2].is("ignoring") || sp.t[end - 2].is("ignore"))
                    && sp.t[end - 1].is("cancelled")) {
                // Because modifiers are taken from the end, the one written first is handled last
                // and decides the flag when two of them conflict.
                ignoreCancelled = true;
                end -= 2;
                continue;
            }
            if (end >= 4 && sp.t[end - 3].is("even") && sp.t[end - 2].is("if") && sp.t[end - 1].is("cancelled")) {
                ignoreCancelled = false;
                end -= 3;
                continue;
            }
            if (end >= 3 && sp.t[end - 2].is("including") && sp.t[end - 1].is("cancelled")) {
                ignoreCancelled = false;
                end -= 2;
                continue;
            }
            break;
        }

        // match the head against the registry, using a probe scope
        Scope probe = new Scope();
        ctx.scope = probe;
        ExprParser ep = new ExprParser(ctx, sp);
        EventDef found = null;
        Expr[] args = null;
        // The first variant that matches, in registry order, wins, and its slot expressions become
        // the trigger's arguments.
        scan:
        for (EventDef d : reg.events) {
            for (Pattern p : d.patterns) {
                for (var v : p.variants) {
                    Expr[] slots = PatternMatcher.match(v, p.slotCount, sp, 1, end, ep::slotParse);
                    if (slots != null) {
                        found = d;
                        args = ep.wrap(p, slots);
                        break scan;
                    }
                }
            }
        }
        if (found == null) {
            List<String> names = new ArrayList<>();
            for (EventDef d : reg.events) {
                for (Pattern p : d.patterns) {
                    // Suggestion names are the pattern sources with brackets, parentheses and '%'
                    // removed and spaces collapsed.
                    names.add(p.source.replaceAll("[\\[\\]()%]", "").replaceAll("\\s+", " ").trim());
                }
            }
            String joined = sp.words(1, end);
            String hint = Suggest.hint(joined, names);
            if (hint == null) {
                hint = "Run /vextent inspect events to list the events available on this server.";
            }
            throw new VextentException(ErrorCategory.NAME, "Unknown event '" + sp.text(1, end) + "'",
                    sp.pos(1), hint, null);
        }

        Scope scope = new Scope();
        // Setting the matched event on the scope lets the body parse with that event known.
        scope.event = found;
        ctx.scope = scope;
        if (n.children.isEmpty()) {
            throw VextentException.syntax("This event has no body", new Pos(ctx.file, n.line, n.col),
                    "Indent at least one statement below it.");
        }
        Stmt[] body = new StmtParser(ctx).block(n.children);
        // The label uses the header without the stripped modifiers.
        cs.events.add(new EventTrigger(cs, "on " + sp.text(1, end), n.line, found, args, body,
                Math.max(scope.size, 1), priority, ignoreCancelled));
    }

    /**
     * Shared by on load and on unload; the label is fixed, and ctx.scope is left pointing at the
     * new scope afterwards.
     */
    private LifecycleTrigger lifecycle(Node n, String label) {
        Scope scope = new Scope();
        ctx.scope = scope;
        if (n.children.isEmpty()) {
            throw VextentException.syntax("This block is empty", new Pos(ctx.file, n.line, n.col), null);
        }
        Stmt[] body = new StmtParser(ctx).block(n.children);
        return new LifecycleTrigger(cs, label, n.line, body, Math.max(scope.size, 1));
    }

    // ---------------- every / at ----------------

    private void every(Node n) {
        Span sp = span(n);
        int end = sp.length() - cut(sp);
        if (!n.endsWithColon()) {
            throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(sp.length() - 1), null);
        }
        boolean async = false;
        // A trailing async is taken off first, so "every 5 seconds async:" reads "5 seconds" as
        // the interval.
        if (end > 2 && sp.t[end - 1].is("async")) {
            async = true;
            end--;
        }
        // every day at HH:MM
        if (end >= 4 && sp.t[1].is("day") && sp.t[2].is("at")) {
            int[] hm = hhmm(sp, 3, end);
            timer(n, TimerTrigger.Kind.DAILY, 0, async, null, hm[0], hm[1],
                    "every day at " + two(hm[0]) + ":" + two(hm[1]) + (async ? " async" : ""));
            return;
        }
        if (end < 2) {
            throw VextentException.syntax("Write: every <time>:", sp.pos(0), "Example: every 5 seconds:");
        }
        Scope probe = new Scope();
        ctx.scope = probe;
        ExprParser ep = new ExprParser(ctx, sp);
        // The interval is any expression that can be computed at load and converted to a time
        // span, then stored as a tick count.
        Expr e = ep.require(1, end, "the interval");
        Object v = Conv.to(Types.TIMESPAN, constEval(e));
        if (!(v instanceof Timespan ts)) {
            throw VextentException.syntax("'every' needs a time span like 5 seconds", sp.pos(1), null);
        }
        if (ts.ticks() < 1) {
            throw VextentException.syntax("The interval must be at least 1 tick", sp.pos(1), null);
        }
        timer(n, TimerTrigger.Kind.EVERY, ts.ticks(), async, null, 0, 0,
                "every " + sp.text(1, end) + (async ? " async" : ""));
    }

    private String two(int v) {
        // Pads values below 10 to two digits, so hour 7 and minute 5 label as "07:05".
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    private int[] hhmm(Span sp, int from, int end) {
        // Requires exactly three tokens, number ':' number, so "12:30" passes while "12:30 async"
        // or "12" fail.
        if (end - from != 3 || sp.t[from].kind() != Token.Kind.NUMBER
                || !sp.t[from + 1].isSym(":") || sp.t[from + 2].kind() != Token.Kind.NUMBER) {
            throw VextentException.syntax("Expected a time like 12:30", sp.pos(from), null);
        }
        int h = Integer.parseInt(sp.t[from].text());
        int m = Integer.parseInt(sp.t[from + 2].text());
        // Only the upper bounds are checked: hours up to 23, minutes up to 59.
        if (h > 23 || m > 59) {
            throw VextentException.syntax("Time out of range", sp.pos(from), "Use 24-hour time, for example 18:30.");
        }
        return new int[]{h, m};
    }

    private void at(Node n) {
        Span sp = span(n);
        int end = sp.length() - cut(sp);
        if (!n.endsWithColon()) {
            throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(sp.length() - 1), null);
        }
        int[] hm = hhmm(sp, 1, end);
        // Unlike every day at, this form never runs async.
        timer(n, TimerTrigger.Kind.DAILY, 0, false, null, hm[0], hm[1],
                "at " + two(hm[0]) + ":" + two(hm[1]));
    }

    private void cron(Node n) {
        Span sp = span(n);
        int end = sp.length() - cut(sp);
        // Exactly one quoted string after cron; the five fields are checked by CronExpr, whose
        // IllegalArgumentException becomes a syntax error here.
        if (end != 2 || sp.t[1].kind() != Token.Kind.STRING) {
            throw VextentException.syntax("Write: cron \"minute hour day month weekday\":", sp.pos(0),
                    "Example: cron \"*/5 * * * *\":");
        }
        CronExpr c;
        try {
            c = new CronExpr(sp.t[1].text());
        } catch (IllegalArgumentException e) {
            throw VextentException.syntax("Invalid cron expression: " + e.getMessage(), sp.pos(1),
                    "Fields: minute hour day-of-month month day-of-week. Example: 0 */6 * * *");
        }
        timer(n, TimerTrigger.Kind.CRON, 0, false, c, 0, 0, "cron \"" + c.source + "\"");
    }

    /**
     * Shared by the three timer forms: the period is used by EVERY, the cron expression by CRON,
     * and the hour and minute by DAILY.
     */
    private void timer(Node n, TimerTrigger.Kind kind, long period, boolean async,
                       CronExpr cron, int h, int m, String label) {
        Scope scope = new Scope();
        // Timer bodies run outside any event, so the scope has no event.
        scope.event = null;
        ctx.scope = scope;
        if (n.children.isEmpty()) {
            throw VextentException.syntax("This block is empty", new Pos(ctx.file, n.line, n.col), null);
        }
        Stmt[] body = new StmtParser(ctx).block(n.children);
        cs.timers.add(new TimerTrigger(cs, label, n.line, kind, period, async,
                cron, h, m, body, Math.max(scope.size, 1)));
    }

    // ---------------- commands ----------------

    private CommandSpec command(Node n, boolean sub, CommandSpec parent) {
        // With sub set, the '/' is not expected before the name and subcommand children are not
        // treated specially, so subcommands nest only one level.
        Span sp = span(n);
        int end = sp.length() - cut(sp);
        if (!n.endsWithColon()) {
            throw VextentException.syntax("Missing ':' at the end of the line", sp.pos(sp.length() - 1), null);
        }
        int i = 1;
        if (!sub) {
            if (i >= end || !sp.t[i].isSym("/")) {
                throw VextentException.syntax("Command names start with '/'", sp.pos(Math.min(i, sp.length() - 1)),
                        "Write: command /name [argument]:");
            }
            i++;
        }
        if (i >= end || sp.t[i].kind() != Token.Kind.WORD) {
            throw VextentException.syntax("Missing command name", sp.pos(Math.min(i, sp.length() - 1)), null);
        }
        String name = sp.t[i].text();
        i++;

        CommandSpec cmd = new CommandSpec(cs, name, n.line);
        cmd.parent = parent;

        Scope scope = new Scope();
        // The scope is in place before the arguments are read, so default values and the body
        // parse against the same slots.
        ctx.scope = scope;
        ExprParser ep = new ExprParser(ctx, sp);

        List<CommandSpec.Arg> args = new ArrayList<>();
        // Filled in step with args, one entry per argSpec call, recording whether the argument was
        // written as a bare type without a name.
        List<Boolean> implicit = new ArrayList<>();
        while (i < end) {
            var t = sp.t[i];
            if (t.isSym("<")) {
                int j = i + 1;
                // '<' is closed by the next '>' token, while '[' uses the precomputed bracket
                // match below.
                while (j < end && !sp.t[j].isSym(">")) {
                    j++;
                }
                if (j >= end) {
                    throw VextentException.syntax("Unclosed '<' in the command arguments", sp.pos(i), null);
                }
                args.add(argSpec(sp, ep, i + 1, j, true, implicit));
                i = j + 1;
            } else if (t.isSym("[")) {
                int j = sp.match[i];
                args.add(argSpec(sp, ep, i + 1, j, false, implicit));
                i = j + 1;
            } else {
                throw VextentException.syntax("Unexpected '" + t.text() + "' in the command arguments", sp.pos(i),
                        "Arguments look like <name: type> (required) or [name: type] (optional).");
            }
        }
        cmd.args = args.toArray(new CommandSpec.Arg[0]);

        // The argument variables refer to the command, so they bind here.
        for (int k = 0; k < cmd.args.length; k++) {
            final int idx = k;
            Type argType = cmd.args[k].plural() ? Types.LIST : cmd.args[k].type();
            // Named arguments bind under their lowercased name; an argument written only as a type
            // is reached through the type-based and numbered names instead.
            if (!implicit.get(k)) {
                scope.binds.put(cmd.args[k].name().toLowerCase(Locale.ROOT),
                        () -> new CmdExpr(CmdExpr.Kind.ARG, idx, argType));
            }
            // putIfAbsent keeps the first argument of each type: in "/pay <to: player> <from:
            // player>", player-argument refers to index 0.
            scope.binds.putIfAbsent(cmd.args[k].type().name + "-argument",
                    () -> new CmdExpr(CmdExpr.Kind.ARG, idx, argType));
            scope.binds.putIfAbsent(cmd.args[k].type().name + "-arg",
                    () -> new CmdExpr(CmdExpr.Kind.ARG, idx, argType));
            // Numbered names are one-based: arg1 and arg-1 both refer to index 0.
            scope.binds.put("arg" + (k + 1), () -> new CmdExpr(CmdExpr.Kind.ARG, idx, argType));
            scope.binds.put("arg-" + (k + 1), () -> new CmdExpr(CmdExpr.Kind.ARG, idx, argType));
        }
        scope.binds.put("sender", () -> new CmdExpr(CmdExpr.Kind.SENDER, 0, null));
        // An argument explicitly named player, as in "<player: player>", keeps that name;
        // otherwise player refers to the command's player.
        if (!scope.binds.containsKey("player")) {
            scope.binds.put("player", () -> new CmdExpr(CmdExpr.Kind.PLAYER, 0, null));
        }
        scope.binds.put("label", () -> new CmdExpr(CmdExpr.Kind.LABEL, 0, Types.TEXT));
        scope.binds.put("args", () -> new CmdExpr(CmdExpr.Kind.ARGS, 0, Types.LIST));

        Node trigger = null;
        for (Node c : n.children) {
            String w = first(c);
            if (w.equals("subcommand") && !sub) {
                // The subcommand builds its own fresh scope from its own arguments, so this
                // command's argument names are not bound in its body.
                CommandSpec s = command(c, true, cmd);
                // The recursive call replaced ctx.scope, so it is reset before further options and
                // the trigger are parsed.
                ctx.scope = scope; // back to this command's scope after the subcommand
                cmd.subs.add(s);
                continue;
            }
            String[] kv = kv(c);
            if (kv == null) {
                throw VextentException.syntax("Expected a command option like 'permission: ...' or 'trigger:'",
                        new Pos(ctx.file, c.line, c.col), null);
            }
            switch (kv[0]) {
                // Only the node is kept, so the trigger is parsed after all options and
                // subcommands; if trigger appears twice, the last one is used.
                case "trigger" -> trigger = c;
                case "permission" -> cmd.permission = kv[1];
                case "permission message" -> cmd.permissionMessage = kv[1];
                case "aliases", "alias" -> {
                    // Aliases are comma separated; a leading '/' is dropped and empty entries are
                    // skipped, so "/h, home," adds h and home.
                    for (String alias : kv[1].split(",")) {
                        String x = alias.strip();
                        if (x.startsWith("/")) {
                            x = x.substring(1);
                        }
                        if (!x.isEmpty()) {
                            cmd.aliases.add(x);
                        }
                    }
                }
                case "cooldown" -> {
                    Timespan ts = Timespan.parse(kv[1]);
                    if (ts == null) {
                        throw VextentException.syntax("Invalid cooldown '" + kv[1] + "'", new Pos(ctx.file, c.line, c.col),
                                "Example: cooldown: 10 seconds");
                    }
                    cmd.cooldown = ts;
                }
                case "cooldown message" -> cmd.cooldownMessage = kv[1];
                case "usage" -> cmd.usage = kv[1];
                case "description" -> cmd.description = kv[1];
                case "executable by" -> {
                    String v = kv[1].toLowerCase(Locale.ROOT);
                    boolean pl = v.contains("player"), co = v.contains("console");
                    // Matched by substring: "players" gives PLAYERS, "console only" gives CONSOLE,
                    // and text naming both or neither gives BOTH.
                    cmd.exec = pl && co ? CommandSpec.Exec.BOTH : pl ? CommandSpec.Exec.PLAYERS : co ? CommandSpec.Exec.CONSOLE : CommandSpec.Exec.BOTH;
                }
                case "suggestions", "suggest" -> {
                    for (Node sc : c.children) {
                        String[] kv2 = kv(sc);
                        if (kv2 == null) {
                            throw VextentException.syntax("Expected 'argument: expression'", new Pos(ctx.file, sc.line, sc.col), null);
                        }
                        // Take the value as written, since kv() strips its quotes.
                        String raw = sc.text.strip();
                        String src = raw.substring(raw.indexOf(':') + 1).strip();
                        Span ss = new Span(Tokenizer.tokenize(src, ctx.file, sc.line, sc.col), ctx.file, sc.line);
                        cmd.suggestions.put(kv2[0], new ExprParser(ctx, ss).require(0, ss.length(), "the suggestion list"));
                    }
                }
                default -> {
                    List<String> keys = List.of("trigger", "permission", "permission message", "aliases",
                            "cooldown", "cooldown message", "usage", "description", "executable by", "suggestions");
                    throw new VextentException(ErrorCategory.SYNTAX, "Unknown command option '" + kv[0] + "'",
                            new Pos(ctx.file, c.line, c.col), Suggest.hint(kv[0], keys), null);
                }
            }
        }
        if (trigger != null) {
            if (trigger.children.isEmpty()) {
                throw VextentException.syntax("The trigger is empty", new Pos(ctx.file, trigger.line, trigger.col), null);
            }
            ctx.scope = scope;
            // The scope is set again here because a subcommand may have been parsed after this
            // command's scope was last set.
            cmd.body = new StmtParser(ctx).block(trigger.children);
        } else if (cmd.subs.isEmpty()) {
            // a command with neither trigger nor subcommands is meaningless
            throw VextentException.syntax("Command /" + name + " has no 'trigger:' block",
                    new Pos(ctx.file, n.line, n.col), "Add 'trigger:' with the statements to run.");
        }
        // Read after the body is parsed, so the slots of body locals are counted.
        cmd.scopeSize = Math.max(scope.size, 1);
        return cmd;
    }

    /**
     * Parses the inside of one <...> or [...] argument. It accepts "name: type", a bare type that
     * also serves as the name, an optional "= default" and an optional "..." suffix.
     */
    private CommandSpec.Arg argSpec(Span sp, ExprParser ep, int from, int to, boolean required, List<Boolean> implicit) {
        // strip nested < >
        if (to - from >= 2 && sp.t[from].isSym("<") && sp.t[to - 1].isSym(">")) {
            from++;
            to--;
        }
        boolean rest = false;
        if (to - from >= 3 && sp.t[to - 1].isSym(".") && sp.t[to - 2].isSym(".") && sp.t[to - 3].isSym(".")) {
            rest = true;
            to -= 3;
        }
        if (to <= from) {
            throw VextentException.syntax("Empty argument", sp.pos(from), null);
        }
        String name;
        String tn;
        Expr def = null;
        // find '=' at the argument's own depth
        int eq = -1;
        // Only '=' at the argument's own bracket depth counts, so an '=' nested inside the default
        // value cannot end the type.
        for (int k = from; k < to; k++) {
            if (sp.t[k].isSym("=") && sp.depth[k] == sp.depth[from]) {
                eq = k;
                break;
            }
        }
        int te = eq < 0 ? to : eq;
        if (te - from >= 3 && sp.t[from].kind() == Token.Kind.WORD && sp.t[from + 1].isSym(":")) {
            name = sp.t[from].lower();
            tn = sp.words(from + 2, te);
            implicit.add(false);
        } else if (sp.allWords(from, te)) {
            // <player> : type named after itself
            tn = sp.words(from, te);
            // For a bare type of several words the name joins them with underscores, so the words
            // "item type" give the name item_type.
            name = tn.replace(' ', '_');
            implicit.add(true);
        } else {
            throw VextentException.syntax("Arguments look like <name: type> or [name: type]", sp.pos(from), null);
        }
        Type t = Types.byName(tn);
        if (t == null) {
            throw new VextentException(ErrorCategory.NAME, "Unknown argument type '" + tn + "'",
                    sp.pos(from), Suggest.hint(tn, Types.names()), null);
        }
        boolean plural = Types.isPlural(tn);
        if (eq >= 0) {
            def = ep.require(eq + 1, to, "the default value");
        }
        boolean variadic = rest || plural;
        // An argument is required only when written in angle brackets with no default, so
        // "<amount: integer = 1>" is optional.
        return new CommandSpec.Arg(name, t, plural, required && def == null, def, variadic);
    }
}
