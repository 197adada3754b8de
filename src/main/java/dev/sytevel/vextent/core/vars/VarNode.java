package dev.sytevel.vextent.core.vars;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One node of a variable tree. The stored {@code value} lives at the node an entry's path ends with.
 * Children are keyed by path segment and iterate in a natural order in which numeric keys sort by
 * number (so the {@code 0..n} children of a list come back in index order) and named keys sort
 * alphabetically.
 */
public final class VarNode {

    /** The stored value, or {@code null} when this node holds nothing of its own. */
    public volatile Object value;

    private volatile ConcurrentSkipListMap<String, VarNode> kids;

    /** Natural child order: numeric keys first by number, then named keys alphabetically. */
    static final Comparator<String> ORDER = (a, b) -> {
        boolean na = isNum(a), nb = isNum(b);
        if (na && nb) {
            // Equal numbers written differently, such as "7" and "07", fall back to text order;
            // returning zero would make the skip list treat them as one key.
            int c = Long.compare(Long.parseLong(a), Long.parseLong(b));
            return c != 0 ? c : a.compareTo(b);
        }
        if (na) {
            return -1;
        }
        if (nb) {
            return 1;
        }
        return a.compareTo(b);
    };

    private static boolean isNum(String s) {
        int n = s.length();
        // Eighteen digits always fit in a long, so parseLong cannot overflow; longer digit strings
        // sort as named keys.
        if (n == 0 || n > 18) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** Returns the child for a segment, creating it (or the child map) when {@code create} is set. */
    public VarNode child(String key, boolean create) {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        if (k == null) {
            if (!create) {
                return null;
            }
            // Double-checked creation installs only one map, and the volatile field publishes it
            // to other threads.
            synchronized (this) {
                k = kids;
                if (k == null) {
                    kids = k = new ConcurrentSkipListMap<>(ORDER);
                }
            }
        }
        VarNode n = k.get(key);
        if (n == null && create) {
            VarNode fresh = new VarNode();
            // When two callers race, the loser adopts the winner's node, so both write to the same
            // child.
            n = k.putIfAbsent(key, fresh);
            if (n == null) {
                n = fresh;
            }
        }
        return n;
    }

    public Collection<VarNode> childNodes() {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        // Returns a snapshot, so callers may add or remove children while iterating the result.
        return k == null ? Collections.emptyList() : new ArrayList<>(k.values());
    }

    public List<String> childKeys() {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        return k == null ? Collections.emptyList() : new ArrayList<>(k.keySet());
    }

    public Map<String, VarNode> childMap() {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        return k == null ? Collections.emptyMap() : new LinkedHashMap<>(k);
    }

    public boolean hasChildren() {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        return k != null && !k.isEmpty();
    }

    public boolean isEmpty() {
        return value == null && !hasChildren();
    }

    public VarNode removeChild(String key) {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        return k == null ? null : k.remove(key);
    }

    public void clearChildren() {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        if (k != null) {
            k.clear();
        }
    }

    public int childCount() {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        return k == null ? 0 : k.size();
    }

    /** The next free index, derived from the numeric children present. */
    public long nextIndex() {
        ConcurrentSkipListMap<String, VarNode> k = kids;
        if (k != null && !k.isEmpty()) {
            try {
                // Numeric keys sort before named ones, so a numeric last key means every key is
                // numeric and it is the largest.
                String last = k.lastKey();
                if (isNum(last)) {
                    return Long.parseLong(last) + 1;
                }
            } catch (NoSuchElementException ignored) {
                // emptied concurrently
            }
        }
        // Fallback scan when named keys exist: keys "1", "2", "a" give 3; no numeric keys at all
        // give 1.
        long max = 0;
        if (k != null) {
            for (String key : k.keySet()) {
                if (isNum(key)) {
                    max = Math.max(max, Long.parseLong(key));
                }
            }
        }
        return max + 1;
    }

    /** Counts this node plus every descendant that holds a value (internal nodes count as zero). */
    public long countNodes() {
        long c = value != null ? 1 : 0;
        for (VarNode n : childNodes()) {
            c += n.countNodes();
        }
        return c;
    }

    /** Deep-copies the subtree (children are copied, stored values are shared). */
    public VarNode copy() {
        VarNode n = new VarNode();
        n.value = value;
        ConcurrentSkipListMap<String, VarNode> k = kids;
        if (k != null) {
            for (Map.Entry<String, VarNode> e : k.entrySet()) {
                // The fresh child adopts the copy's own map, so the new tree never shares a child
                // map with this one.
                n.child(e.getKey(), true).replaceWith(e.getValue().copy());
            }
        }
        return n;
    }

    private void replaceWith(VarNode o) {
        value = o.value;
        kids = o.kids;
    }
}
