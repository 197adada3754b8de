/*
 * Maps lowercase variable names to integer slots drawn from one counter, size, which also hands
 * out unnamed hidden slots, so size ends as the total number of slots used. Also carries declared
 * types, bind suppliers, a stack of loop frames and flags for the enclosing event, function status
 * and whether waits are allowed.
 */
package dev.sytevel.vextent.core.parse;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.syntax.EventDef;
import dev.sytevel.vextent.core.value.Type;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Symbol table for one event or function. */
public final class Scope {
    public final Map<String, Integer> names = new HashMap<>();
    public final Map<String, Type> declared = new HashMap<>();
    public final Map<String, Supplier<Expr>> binds = new HashMap<>();
    public final ArrayDeque<LoopInfo> loops = new ArrayDeque<>();
    public EventDef event;
    public boolean function;
    public boolean allowWait = true;
    public int size;

    /**
     * Returns the existing slot for a name or assigns the next number; e.g. with size 2, slot("x")
     * gives 2, a repeat call gives 2 again, and size is left at 3.
     */
    public int slot(String lower) {
        Integer s = names.get(lower);
        if (s != null) return s;
        names.put(lower, size);
        return size++;
    }
    public boolean has(String lower) { return names.containsKey(lower); }
    public int hidden() { return size++; }

    /** a loop frame: value slot plus a key slot */
    public static final class LoopInfo {
        public final int valueSlot;
        public final int keySlot;
        public boolean keyUsed;
        LoopInfo(int v, int k) { valueSlot = v; keySlot = k; }
    }

    /**
     * Allocates two fresh hidden slots, value first then key, and pushes the frame; popLoop
     * removes the most recently pushed frame.
     */
    public LoopInfo pushLoop(boolean wantKey) {
        LoopInfo l = new LoopInfo(hidden(), hidden());
        loops.push(l);
        return l;
    }
    public LoopInfo pushLoop(int valueSlot, int keySlot) {
        LoopInfo l = new LoopInfo(valueSlot, keySlot);
        loops.push(l);
        return l;
    }
    public void popLoop() { loops.pop(); }
}
