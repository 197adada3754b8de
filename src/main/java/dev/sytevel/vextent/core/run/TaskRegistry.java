/*
 * Tracks scheduled script tasks by a growing id, with an optional name per script. register hands
 * out the next id, first cancelling an existing task of the same name in the same script.
 * Cancelling removes the entry, cancels its handle and decrements the counter stored with it, and
 * the name and script lookups go through the same cancel method.
 */
package dev.sytevel.vextent.core.run;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Scheduler tasks created by scripts, by id and optionally by name per script. */
public final class TaskRegistry {

    public static final class Entry {
        public final long id;
        public final String name;
        public final String script;
        public final Task handle;
        /**
         * Decremented once, when this entry is cancelled through the registry.
         */
        public final AtomicInteger counter;

        Entry(long id, String name, String script, Task handle, AtomicInteger counter) {
            this.id = id;
            this.name = name;
            this.script = script;
            this.handle = handle;
            this.counter = counter;
        }
    }

    private final AtomicLong ids = new AtomicLong();
    private final ConcurrentHashMap<Long, Entry> byId = new ConcurrentHashMap<>();
    /**
     * Id handed out by the most recent register call.
     */
    public volatile long last;

    public long register(String name, String script, Task handle, AtomicInteger counter) {
        long id = ids.incrementAndGet();
        // An earlier task with this name in this script is cancelled first, so the new entry takes
        // its place.
        if (name != null) cancelByName(script, name);
        byId.put(id, new Entry(id, name, script, handle, counter));
        last = id;
        return id;
    }

    public boolean cancel(long id) {
        // Removing first means only the caller that actually removes the entry cancels it and
        // decrements the counter; a repeated cancel returns false.
        Entry e = byId.remove(id);
        if (e == null) return false;
        e.handle.cancel();
        e.counter.decrementAndGet();
        return true;
    }

    public boolean cancelByName(String script, String name) {
        // Iterates over a copy so cancel can remove entries meanwhile; it stops at the first
        // match.
        for (Entry e : new ArrayList<>(byId.values())) {
            if (name.equals(e.name) && script.equals(e.script)) return cancel(e.id);
        }
        return false;
    }

    public int cancelScript(String script) {
        int n = 0;
        for (Entry e : new ArrayList<>(byId.values())) {
            if (e.script.equals(script) && cancel(e.id)) n++;
        }
        return n;
    }

    public int count() { return byId.size(); }

    public List<Entry> list() { return new ArrayList<>(byId.values()); }
}
