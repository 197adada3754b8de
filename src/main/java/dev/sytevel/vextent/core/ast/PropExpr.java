/*
 * Reads and changes a named property of a target value. In a map, a key that matches the name,
 * ignoring case, wins over any registered property. Otherwise the property is looked up in the
 * engine registry by the receiver's class, through a one-entry cache. Lists and ranges without
 * such a property spread a read over their elements; only lists spread a change.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.Property;
import dev.sytevel.vextent.core.syntax.Suggest;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Reads a property of a value. Distributes over collections. */
public final class PropExpr extends Expr implements Assignable {
    public final String name;
    public final Expr target;

    /** Receiver-class cache for {@link #find}. Only successful lookups are cached. */
    private volatile Property cached;
    private volatile Class<?> cachedCls;

    public PropExpr(String name, Expr target) { this.name = name; this.target = target; }

    @Override public Object eval(Frame f) { return get(f, target.eval(f)); }

    /** Registry lookup, memoised on the receiver class; synchronized so the cached pair stays matched. */
    private synchronized Property find(Frame f, Class<?> c) {
        Property p = cached;
        // A hit needs the exact same class, and only one class is held, so alternating receiver
        // classes keep replacing the entry.
        if (p != null && cachedCls == c) return p;
        p = f.engine.registry.findProperty(name, c);
        if (p != null) { cached = p; cachedCls = c; }   // only cache hits; misses stay the full error path
        return p;
    }

    private Object mapGet(Map<?, ?> m) {
        Object v = m.get(name);                       // fast, exact-case
        // containsKey separates a key stored with a null value, returned as null, from an absent
        // key, which goes on to the case-insensitive scan.
        if (v != null || m.containsKey(name)) return v;
        for (Map.Entry<?, ?> e : m.entrySet())        // then case-insensitive
            if (e.getKey() instanceof String k && k.equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    private boolean mapHas(Map<?, ?> m) {
        if (m.containsKey(name)) return true;
        for (Object k : m.keySet()) if (k instanceof String s && s.equalsIgnoreCase(name)) return true;
        return false;
    }

    private Object get(Frame f, Object t) {
        if (t == null) return null;
        if (t instanceof Map<?, ?> m && mapHas(m)) return mapGet(m);

        Property p = find(f, t.getClass());
        if (p == null) {
            // Each element is read through get and nulls are dropped, so three elements where one
            // gives null produce a two-item list.
            if (t instanceof Collection<?> || t instanceof Range) {
                List<Object> out = new ArrayList<>();
                for (Object x : Values.list(t)) {
                    Object v = get(f, x);
                    if (v != null) out.add(v);
                }
                return out;
            }
            // A map without the key and without a matching property reads as null instead of
            // failing.
            if (t instanceof Map<?, ?> m) return mapGet(m);
            throw new VextentException(ErrorCategory.NAME,
                Types.describe(t).substring(0, 1).toUpperCase() + Types.describe(t).substring(1)
                    + " has no property '" + name + "'.", pos, propHint(f, t), null);
        }
        if (p.mainOnly && f.async) {
            throw VextentException.thread("Reading '" + name + "' must happen on the main server thread.",
                "Wrap the code in a 'sync:' block.");
        }
        return p.getter.apply(t);
    }

    /**
     * Gathers every property name that has an owner accepting the value, then returns
     * Suggest.hint's closest match, else the first 12 names, else no hint.
     */
    private String propHint(Frame f, Object t) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Property>> e : f.engine.registry.properties.entrySet()) {
            for (Property p : e.getValue()) if (p.owner.isInstance(t)) { names.add(e.getKey()); break; }
        }
        String h = Suggest.hint(name, names);
        return h != null ? h
            : names.isEmpty() ? null
            : "Available properties: " + String.join(", ", names.subList(0, Math.min(12, names.size())));
    }

    @Override public void change(Frame f, ChangeMode mode, Object value) {
        Object t = target.eval(f);
        // A null target makes the change a silent no-op.
        if (t == null) return;

        // A list of owners: apply to each element.
        if (t instanceof Collection && f.engine.registry.findProperty(name, t.getClass()) == null) {
            for (Object x : Values.list(t)) changeOne(f, x, mode, value);
            return;
        }
        changeOne(f, t, mode, value);
    }

    @SuppressWarnings("unchecked")
    private void changeOne(Frame f, Object t, ChangeMode mode, Object value) {
        if (t instanceof Map<?, ?> m && (mapHas(m) || f.engine.registry.findProperty(name, t.getClass()) == null)) {
            Map<Object, Object> mm = (Map<Object, Object>) m;
            Object key = name;
            // Reusing the stored spelling of a case-insensitive match updates the existing entry
            // instead of adding a second one: with 'HP' present, changing 'hp' writes to 'HP'.
            for (Object k : mm.keySet()) if (k instanceof String s && s.equalsIgnoreCase(name)) { key = k; break; }
            switch (mode) {
                // SET stores a copy from Changes.copy; ADD, capped by maxCollectionSize, and
                // REMOVE combine with the current entry; any other mode deletes the key.
                case SET -> mm.put(key, Changes.copy(value));
                case ADD -> mm.put(key, Changes.add(mm.get(key), value, f.engine.settings.maxCollectionSize));
                case REMOVE -> mm.put(key, Changes.remove(mm.get(key), value));
                default -> mm.remove(key);
            }
            return;
        }

        // Checks run in order (missing property, no setter, then thread), so a read-only property
        // reports read-only even on an async frame.
        Property p = find(f, t.getClass());
        if (p == null) throw VextentException.runtime(Types.describe(t) + " has no property '" + name + "'.");
        if (p.setter == null) {
            throw VextentException.runtime("The property '" + name + "' of " + Types.describe(t) + " cannot be changed.",
                "It is read-only.");
        }
        if (p.mainOnly && f.async) {
            throw VextentException.thread("Changing '" + name + "' must happen on the main server thread.",
                "Wrap the code in a 'sync:' block.");
        }
        switch (mode) {
            case SET -> p.setter.accept(t, value);
            // ADD and REMOVE read the current value through the getter and write the combined
            // result back through the setter.
            case ADD -> p.setter.accept(t, Changes.add(p.getter.apply(t), value, f.engine.settings.maxCollectionSize));
            case REMOVE -> p.setter.accept(t, Changes.remove(p.getter.apply(t), value));
            default -> {
                // Other modes use the resetter when there is one and otherwise set the property to
                // null.
                if (p.resetter != null) p.resetter.accept(t);
                else p.setter.accept(t, null);
            }
        }
    }
}
