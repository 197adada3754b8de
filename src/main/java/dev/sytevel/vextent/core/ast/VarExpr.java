package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Values;
import dev.sytevel.vextent.core.vars.VarNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A variable reference: {@code _x}, {@code {var.name}}, {@code {a::*}},
 * {@code {map::%player%}}. Holds a fast pre-split path for fully-static names and a dynamic form
 * that builds the key per evaluation for names like {@code {map.%a%.%b%}}.
 */
public final class VarExpr extends Expr implements Assignable {
    /**
     * The per-name fields (parts, dyn, staticPath) are never modified after construction; only the
     * Frame changes between evaluations.
     */
    public final boolean local;
    public final int slot;                       // local
    private final String[] staticPath;           // null when dynamic
    private final String[] parts;
    private final Expr[] dyn;                    // null where static
    public final boolean wildcard;               // path ends with '*'

    /**
     * dyn needs at least parts.length entries, since path() reads dyn[i] for each part. A null
     * entry means that segment is the literal in parts.
     */
    public VarExpr(boolean local, int slot, String[] parts, Expr[] dyn, boolean wildcard) {
        this.local = local; this.slot = slot; this.parts = parts; this.dyn = dyn; this.wildcard = wildcard;
        boolean allStatic = true;
        for (Expr e : dyn) if (e != null) allStatic = false;
        // A fully static name reuses parts as its path, so path() then returns this same array on
        // every call. Callers copy it before extending, as setAt and deleteAt do.
        this.staticPath = allStatic ? parts : null;
    }

    public String[] path(Frame f) {
        if (staticPath != null) return staticPath;
        String[] p = new String[parts.length];
        for (int i = 0; i < p.length; i++) {
            // Only dynamic segments are lowercased, with Locale.ROOT so the default locale has no
            // effect. A key of "Steve" becomes "steve", while static parts are used exactly as
            // given.
            p[i] = dyn[i] == null ? parts[i] : Values.key(dyn[i].eval(f)).toLowerCase(Locale.ROOT);
        }
        return p;
    }

    // ---- node resolution (local trees live in the frame's slot) ----

    private VarNode node(Frame f, String[] p, boolean create) {
        // A local's root node lives in its frame slot and stands for p[0], so the walk below
        // starts at index 1.
        if (local) {
            Object o = f.locals[slot];
            VarNode root;
            if (o instanceof VarNode n) root = n;
            else {
                // A read of an empty slot returns null without allocating anything. A non-null
                // plain value is wrapped in a root node even on a read, and the slot is replaced
                // with that node.
                if (!create && o == null) return null;
                root = new VarNode();
                // Keep the slot's current value on the new root node.
                root.value = o;
                f.locals[slot] = root;
            }
            VarNode n = root;
            for (int i = 1; i < p.length; i++) {
                n = n.child(p[i], create);
                if (n == null) return null;
            }
            return n;
        }
        // Globals resolve the whole path, including p[0], in the engine's store.
        return f.engine.vars.node(p, create);
    }

    // ---- evaluation ----

    @Override
    public Object eval(Frame f) {
        String[] p = path(f);
        if (wildcard) {
            // One entry per child: its value, or the child node itself when it has
            // no value but has children of its own.
            VarNode n = node(f, p, false);
            // A missing list evaluates to an empty list, never null.
            if (n == null) return new ArrayList<>();
            List<Object> out = new ArrayList<>();
            for (VarNode c : n.childNodes()) {
                // A child with neither a value nor children contributes a null element.
                out.add(c.value != null ? c.value : (c.hasChildren() ? c : null));
            }
            return out;
        }
        if (!local) return f.engine.vars.get(p);
        VarNode n = node(f, p, false);
        if (n != null && n.value != null)
            return n.value;
        // Otherwise walk a map stored as the local's value.
        if (p.length > 1)
            return mapLookup(f, p);
        return null;
    }

    /** Walk a map stored in a local variable for nested reads.
     *  Returns null on any miss (missing intermediate, non-Map intermediate). */
    private Object mapLookup(Frame f, String[] p) {
        Object o = f.locals[slot];
        if (o instanceof VarNode r) o = r.value;
        // Starts at 1 because p[0] names the local itself.
        for (int i = 1; i < p.length; i++) {
            if (!(o instanceof Map<?, ?> m)) return null;
            o = m.get(p[i]);
        }
        return o;
    }

    /** Pairs of child key and the child's stored value for the addressed node. */
    public Iterator<Object[]> entries(Frame f) {
        String[] p = path(f);
        VarNode n = node(f, p, false);
        List<Object[]> out = new ArrayList<>();
        if (n != null) {
            for (var e : n.childMap().entrySet()) {
                // The value is null for a child that only has children of its own.
                out.add(new Object[]{ e.getKey(), e.getValue().value });
            }
        }
        return out.iterator();
    }

    /** Keys of the children of the addressed node. */
    public List<String> keys(Frame f) {
        VarNode n = node(f, path(f), false);
        return n == null ? new ArrayList<>() : n.childKeys();
    }

    /**
     * Only globals are touched; local trees skip this call.
     */
    private void touch(Frame f, String[] p) { if (!local) f.engine.vars.touch(p); }

    // ---- Assignable ----

    @Override
    public void change(Frame f, ChangeMode mode, Object value) {
        String[] p = path(f);
        int max = f.engine.settings.maxCollectionSize;

        if (wildcard) {
            // elements are stored under numeric string keys, each edited as its own variable
            switch (mode) {
                case SET -> {
                    deleteChildren(f, p);
                    // Old children are cleared first, so setting 2 items over 3 leaves only keys
                    // "1" and "2".
                    long i = 1;
                    for (Object o : Values.list(value)) setAt(f, p, String.valueOf(i++), Changes.copy(o));
                }
                case ADD -> {
                    VarNode n = node(f, p, true);
                    // ADD creates the node even for an empty collection and continues from the
                    // node's next free index.
                    long next = n.nextIndex();
                    if (value instanceof Collection<?> c) for (Object o : c) setAt(f, p, String.valueOf(next++), o);
                    else setAt(f, p, String.valueOf(next++), value);
                }
                case REMOVE -> {
                    // Deletes the keys whose values equal one of the given values.
                    VarNode n = node(f, p, false);
                    if (n == null) break;
                    // A single non-collection value is matched on its own.
                    List<Object> del = value instanceof Collection<?> cc ? new ArrayList<>(cc) : Collections.singletonList(value);
                    for (var e : n.childMap().entrySet()) {
                        // The break stops after the first match, so each key is deleted at most
                        // once.
                        for (Object d : del) if (Values.equal(e.getValue().value, d)) { deleteAt(f, p, e.getKey()); break; }
                    }
                }
                // Only the children are removed here; any value stored on the node itself stays.
                default -> deleteChildren(f, p); // delete var::* -> remove every key
            }
            return;
        }

        switch (mode) {
            case SET -> {
                Object v = Changes.copy(value);
                if (local) node(f, p, true).value = v; else f.engine.vars.set(p, v);
            }
            case ADD -> {
                VarNode n = node(f, p, true);
                // Locking the node keeps two ADD or REMOVE calls on the same node from losing an
                // update. max bounds the size that Changes.add may produce.
                synchronized (n) { n.value = Changes.add(n.value, value, max); }
                touch(f, p);
            }
            case REMOVE -> {
                VarNode n = node(f, p, false);
                // Removing from a variable that does not exist does nothing and creates no node.
                if (n == null) break;
                synchronized (n) { n.value = Changes.remove(n.value, value); }
                touch(f, p);
            }
            default -> {
                if (local) {
                    // A bare local clears its root node (value and children) or the slot;
                    // a nested path removes that child from its parent.
                    if (p.length == 1) {
                        Object o = f.locals[slot];
                        if (o instanceof VarNode n) { n.value = null; n.clearChildren(); }
                        else f.locals[slot] = null;
                    } else {
                        // The parent path is p without its last segment. A missing parent means
                        // there is nothing to delete.
                        VarNode parent = node(f, Arrays.copyOf(p, p.length - 1), false);
                        if (parent != null) parent.removeChild(p[p.length - 1]);
                    }
                } else f.engine.vars.delete(p);
            }
        }
    }

    private void setAt(Frame f, String[] p, String key, Object v) {
        // Working on a copy leaves a shared static path array untouched.
        String[] q = Arrays.copyOf(p, p.length + 1);
        q[p.length] = key;
        if (local) node(f, q, true).value = v; else f.engine.vars.set(q, v);
    }

    private void deleteAt(Frame f, String[] p, String key) {
        String[] q = Arrays.copyOf(p, p.length + 1);
        q[p.length] = key;
        // Locals remove the key from the node at p directly; q is only needed for the global
        // store.
        if (local) { VarNode n = node(f, p, false); if (n != null) n.removeChild(key); }
        else f.engine.vars.delete(q);
    }

    /** Removes every child of the node at {@code p}. */
    private void deleteChildren(Frame f, String[] p) {
        if (local) { VarNode n = node(f, p, false); if (n != null) n.clearChildren(); }
        else f.engine.vars.deleteChildren(p);
    }
}
