package dev.sytevel.vextent.core.vars;

import dev.sytevel.vextent.core.storage.Backend;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;

/**
 * The in-memory core of the variable store. It is agnostic of where data persists: a {@link Backend}
 * is wired to routed roots via {@link #attach} and as the fallback via {@link #setDefaultBackend},
 * and pending changes are saved through {@link #flush}.
 */
public final class VarStore {

    /** A top-level namespace; the node tree hangs off its {@link #node}. */
    public static final class Root {
        public final String name;
        public final VarNode node = new VarNode();
        public volatile Backend backend; // null = in-memory only

        Root(String n) {
            this.name = n;
        }
    }

    /** Pending mutations collected for one backend between flushes. */
    private static final class Dirty {
        final Set<String> keys = ConcurrentHashMap.newKeySet();
        final Set<String> prefixes = ConcurrentHashMap.newKeySet();

        boolean empty() {
            return keys.isEmpty() && prefixes.isEmpty();
        }
    }

    private final ConcurrentHashMap<String, Root> roots = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Backend> routes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Backend, AtomicReference<Dirty>> dirty = new ConcurrentHashMap<>();
    private volatile Backend defaultBackend;
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private volatile BiConsumer<String, Throwable> problems = (m, t) -> {
    };
    private final LongAdder reads = new LongAdder();
    private final LongAdder writes = new LongAdder();

    public void onProblem(BiConsumer<String, Throwable> h) {
        problems = h;
    }

    public Root root(String name, boolean create) {
        Root r = roots.get(name);
        if (r == null && create) {
            r = new Root(name);
            // Roots whose name starts with "-" never get a backend and stay in memory only.
            if (!name.startsWith("-")) {
                Backend b = routes.get(name);
                r.backend = b != null ? b : defaultBackend;
            }
            // If another thread created the root first, its instance wins and this one is dropped.
            Root prev = roots.putIfAbsent(name, r);
            if (prev != null) {
                r = prev;
            }
        }
        return r;
    }

    /** Resolves a node for a path (first segment = root). With {@code create}, builds what is missing. */
    public VarNode node(String[] path, boolean create) {
        Root r = root(path[0], create);
        if (r == null) {
            return null;
        }
        VarNode n = r.node;
        for (int i = 1; i < path.length; i++) {
            n = n.child(path[i], create);
            if (n == null) {
                return null;
            }
        }
        return n;
    }

    /** Reads the value at a path, or {@code null} when absent. */
    public Object get(String[] path) {
        reads.increment();
        VarNode n = node(path, false);
        return n == null ? null : n.value;
    }

    /** Stores a value at a path (creating nodes) and marks it dirty for persistence. */
    public void set(String[] path, Object value) {
        // Storing null deletes the path together with its subtree.
        if (value == null) {
            delete(path);
            return;
        }
        writes.increment();
        Root r = root(path[0], true);
        VarNode n = r.node;
        for (int i = 1; i < path.length; i++) {
            n = n.child(path[i], true);
        }
        n.value = value;
        markKey(r, path);
    }

    /**
     * Creates the path's root if missing and marks only that exact path for persistence, without
     * storing a value.
     */
    public void touch(String[] path) {
        Root r = root(path[0], true);
        markKey(r, path);
    }

    /** Removes a value (and its subtree). Deleting a root clears it entirely. */
    public void delete(String[] path) {
        writes.increment();
        Root r = root(path[0], false);
        if (r == null) {
            return;
        }
        if (path.length == 1) {
            // The Root stays registered with its backend link; only its contents are cleared.
            r.node.value = null;
            r.node.clearChildren();
        } else {
            VarNode parent = r.node;
            int i = 1;
            for (; i < path.length - 1 && parent != null; i++) {
                parent = parent.child(path[i], false);
            }
            // A missing intermediate node leaves nothing to remove, so nothing is marked dirty.
            if (parent == null) {
                return;
            }
            parent.removeChild(path[path.length - 1]);
        }
        markPrefix(r, path);
    }

    /** Deletes every child of a node, one entry at a time. */
    public void deleteChildren(String[] path) {
        VarNode n = node(path, false);
        if (n == null) {
            return;
        }
        // childKeys is a snapshot, so deleting while iterating is allowed; each child is marked as
        // its own prefix wipe.
        for (String k : n.childKeys()) {
            String[] p = Arrays.copyOf(path, path.length + 1);
            p[path.length] = k;
            delete(p);
        }
    }

    private void markKey(Root r, String[] path) {
        Backend b = r.backend;
        if (b == null) {
            return;
        }
        // Only the path is recorded here; the value itself is read when the flush runs. A flush
        // that swapped the set meanwhile may have read it already, so the key then goes into the
        // new set too.
        AtomicReference<Dirty> ref = dirty.computeIfAbsent(b, k -> new AtomicReference<>(new Dirty()));
        String key = PathCodec.encode(path);
        Dirty d;
        do {
            d = ref.get();
            d.keys.add(key);
        } while (ref.get() != d);
    }

    private void markPrefix(Root r, String[] path) {
        Backend b = r.backend;
        if (b == null) {
            return;
        }
        String key = PathCodec.encode(path);
        AtomicReference<Dirty> ref = dirty.computeIfAbsent(b, k -> new AtomicReference<>(new Dirty()));
        Dirty d = ref.get();
        d.prefixes.add(key);
        // a wipe subsumes any more specific key write under it
        d.keys.removeIf(k -> k.equals(key) || k.startsWith(key + "."));
        // a flush that swapped the set meanwhile may have read it already, so the wipe also goes
        // into the new set (its keys stay, their values are read when the flush runs)
        for (Dirty n; (n = ref.get()) != d; d = n) {
            n.prefixes.add(key);
        }
    }

    // backend wiring

    public void setDefaultBackend(Backend b) {
        this.defaultBackend = b;
    }

    public Backend defaultBackend() {
        return defaultBackend;
    }

    /**
     * Loads persisted values from a backend and treats it as authoritative for its roots. The default
     * backend is authoritative for everything except explicitly routed roots.
     */
    public void attach(Backend b, Set<String> routedRoots, boolean asDefault) {
        Map<String, String> data;
        try {
            // A load failure returns before routes or the default change, so a backend that cannot
            // load claims no roots.
            data = b.load();
        } catch (Exception e) {
            problems.accept("Could not load variables from '" + b.id() + "': " + e.getMessage(), e);
            return;
        }
        if (asDefault) {
            defaultBackend = b;
        }
        for (String r : routedRoots) {
            routes.put(r, b);
        }
        for (Map.Entry<String, String> e : data.entrySet()) {
            String[] path = PathCodec.decode(e.getKey());
            String rootName = path[0];
            // The default backend takes every root not routed to another backend; a routed backend
            // takes only its listed roots.
            boolean mine = asDefault
                    ? (!routes.containsKey(rootName) || routes.get(rootName) == b)
                    : routedRoots.contains(rootName);
            if (!mine) {
                continue;
            }
            Object v;
            // An unreadable entry is skipped on its own; the remaining entries still load.
            try {
                v = Serializer.decode(e.getValue());
            } catch (RuntimeException ex) {
                problems.accept("Skipped unreadable variable '" + e.getKey()
                        + "' in '" + b.id() + "': " + ex.getMessage(), ex);
                continue;
            }
            Root r = root(rootName, true);
            // Set explicitly because the root may already exist with another backend or with none.
            r.backend = b;
            VarNode n = r.node;
            for (int i = 1; i < path.length; i++) {
                n = n.child(path[i], true);
            }
            n.value = v;
        }
        // route roots persist to this backend, including any created before it loaded
        for (String rn : routedRoots) {
            Root r = root(rn, true);
            r.backend = b;
        }
    }

    /** Flushes a backend's pending changes, disconnects its roots, forgets its routes, and closes it. */
    public void detach(Backend b) {
        // Pending changes are written before the roots are unlinked; after that, changes to those
        // roots are no longer marked.
        flush(b);
        for (Root r : roots.values()) {
            if (r.backend == b) {
                r.backend = null;
            }
        }
        routes.values().removeIf(x -> x == b);
        if (defaultBackend == b) {
            defaultBackend = null;
        }
        // Removed only after the flush, because the flush reads this entry. Changes that a failed
        // flush merged back stay, so the next flushAll retries them.
        dirty.computeIfPresent(b, (k, ref) -> ref.get().empty() ? null : ref);
        b.close();
    }

    // persistence

    /** Flushes every backend's pending changes. */
    public void flushAll() {
        for (Backend b : new ArrayList<>(dirty.keySet())) {
            flush(b);
        }
    }

    /** Writes one backend's pending changes. On failure, {@code dirty.getAndSet} would have cleared
     * the set, so the snapshot is merged back to keep the keys for the next flush. */
    public int flush(Backend b) {
        AtomicReference<Dirty> ref = dirty.get(b);
        if (ref == null) {
            return 0;
        } 
        // The swap lets marks made during the write collect in a fresh set for the next flush.
        Dirty d = ref.getAndSet(new Dirty());
        if (d.empty()) {
            return 0;
        } 
        Map<String, String> upserts = new HashMap<>();
        for (String key : d.keys) {
            String[] path = PathCodec.decode(key);
            VarNode n = node(path, false);
            // Values are read now, not when marked, so several sets before one flush write only
            // the latest value.
            if (n != null && n.value != null) {
                String enc = Serializer.encode(n.value);
                if (enc == null) {
                    // Warned once per root and type name; the key is dropped from this batch and
                    // is written only if marked again.
                    if (warned.add(path[0] + "|" + TypeNames.name(n.value))) {
                        problems.accept("A variable under '" + path[0] + "' holds a "
                                + TypeNames.name(n.value) + " value that cannot be saved. "
                                + "It stays in memory only.", null);
                    }
                    continue;
                }
                upserts.put(key, enc);
            } else {
                upserts.put(key, null); // value was removed before the flush ran
            }
        }
        try {
            b.apply(d.prefixes, upserts);
        } catch (Exception e) {
            // The snapshot is merged into whatever collected since the swap, so marks made
            // meanwhile are kept too.
            Dirty back = ref.get();
            back.keys.addAll(d.keys);
            back.prefixes.addAll(d.prefixes);
            problems.accept("Failed to save variables to '" + b.id()
                    + "': " + e.getMessage() + ". Will retry.", e);
            return 0;
        } 
        // Counts upserts plus prefix wipes, so 3 keys and 1 wipe return 4; skipped unencodable
        // keys are not counted.
        return upserts.size() + d.prefixes.size();
    }

    public int pending() {
        int c = 0;
        for (AtomicReference<Dirty> r : dirty.values()) {
            Dirty d = r.get();
            c += d.keys.size() + d.prefixes.size();
        }
        return c;
    }

    public Collection<Root> allRoots() {
        return roots.values();
    }
    public long reads() {
        return reads.sum();
    }
    public long writes() {
        return writes.sum();
    }

    public Collection<Backend> backends() {
        // The default backend comes first; a backend serving several routed roots is listed once.
        Set<Backend> s = new LinkedHashSet<>();
        if (defaultBackend != null) {
            s.add(defaultBackend);
        }
        s.addAll(routes.values());
        return s;
    }

    /** Friendly type name for problem messages. */
    private static final class TypeNames {
        static String name(Object o) {
            return Types.describe(o);
        }
    }
}
