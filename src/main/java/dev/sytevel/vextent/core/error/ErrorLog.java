package dev.sytevel.vextent.core.error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Bounded, thread-safe store of structured diagnostics. Aggregates repeats and evicts the oldest
 * entries beyond capacity. An occurrence is surfaced the first time, then on the 2nd, 10th and
 * 100th repeat and every 1000th, so a hot loop doesn't flood the output.
 */
public final class ErrorLog {

    public static final class Entry {
        public final Diagnostic diagnostic;
        public final String script;
        public final long first;
        public long last;
        public int count = 1;
        public final Throwable cause;
        Entry(Diagnostic d, String s, Throwable c) { diagnostic = d; script = s; cause = c; first = last = System.currentTimeMillis(); }
    }

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final int capacity;

    public ErrorLog(int capacity) { this.capacity = capacity; }

    /** @return true when this occurrence should be surfaced (first, then progression). */
    public synchronized boolean record(Diagnostic d, String script, Throwable cause) {
        // Repeats are matched by script, position and message only. The first occurrence's cause
        // and diagnostic are kept.
        String key = script + "|" + d.pos() + "|" + d.message();
        Entry e = entries.get(key);
        if (e != null) {
            e.count++;
            e.last = System.currentTimeMillis();
            // move to the end (most recent)
            entries.remove(key);
            entries.put(key, e);
            int c = e.count;
            // The count includes the first occurrence. Repeats surface at 2, 10, 100, 1000, 2000,
            // and so on.
            return c == 2 || c == 10 || c == 100 || c % 1000 == 0;
        }
        entries.put(key, new Entry(d, script, cause));
        // Eviction takes from the head, the oldest entry. With capacity 0 a new entry is evicted
        // at once, yet it is still reported as surfaced.
        while (entries.size() > capacity) {
            Iterator<String> it = entries.keySet().iterator();
            it.next(); it.remove();
        }
        return true;
    }

    /** Most-recent first. */
    public synchronized List<Entry> snapshot() {
        List<Entry> l = new ArrayList<>(entries.values());
        // Insertion order is oldest first, so reversing gives most recent first.
        Collections.reverse(l);
        return l;
    }

    public synchronized void clear() { entries.clear(); }

    public synchronized void clearScript(String script) {
        // Entries recorded with a null script are never removed here.
        entries.values().removeIf(e -> e.script != null && e.script.equals(script));
    }

    public synchronized int size() { return entries.size(); }
}
