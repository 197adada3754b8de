/*
 * Per-file parse state: the engine, file name and leniency flag are fixed at construction, while
 * the public lists, maps and non-final fields (namespace, scope, origin) are left open for the
 * parser to fill and reassign. Errors are recorded as diagnostics rather than thrown, next to
 * warnings in the same list.
 */
package dev.sytevel.vextent.core.parse;

import dev.sytevel.vextent.core.error.Diagnostic;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.func.CallExpr;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Origin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Everything the parser tracks while reading one file. */
public final class ParseCtx {
    public final Engine engine;
    public final String file;
    public final boolean lenient;
    public final List<Diagnostic> diags = new ArrayList<>();
    public final List<CallExpr> calls = new ArrayList<>();
    public final Map<String, String> imports = new LinkedHashMap<>();
    public final Map<String, Object> consts = new HashMap<>();
    public final Map<String, Object> config = new LinkedHashMap<>();
    public String namespace = "";
    public Scope scope = new Scope();
    public Origin origin;

    public ParseCtx(Engine e, String file, boolean lenient) {
        this.engine = e; this.file = file; this.lenient = lenient;
    }

    public void error(VextentException e) { diags.add(Diagnostic.of(e)); }

    public void warn(ErrorCategory c, Pos p, String m, String hint) {
        diags.add(Diagnostic.warn(c, p, m, hint));
    }

    /**
     * Returns true at the first error-level diagnostic; false when diags is empty or holds only
     * warnings.
     */
    public boolean hasErrors() {
        for (Diagnostic d : diags) if (d.isError()) return true;
        return false;
    }
}
