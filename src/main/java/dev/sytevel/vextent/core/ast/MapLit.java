/*
 * Evaluates each key and then its value, pair by pair, into a LinkedHashMap, so the map keeps
 * source order. A repeated key keeps its first position but takes the last value.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapLit extends Expr {
    private final Expr[] keys, vals;
    public MapLit(Expr[] k, Expr[] v) { keys = k; vals = v; }
    @Override public Object eval(Frame f) {
        Map<Object, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) m.put(keys[i].eval(f), vals[i].eval(f));
        return m;
    }
    @Override public Type type() { return Types.MAP; }
}
