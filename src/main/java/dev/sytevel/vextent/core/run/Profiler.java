/*
 * Event, database and task counters built on LongAdder, so updates from many threads stay cheap.
 * Event counters are created per id on first use, eventCounts returns a snapshot ordered by count,
 * and reset zeroes everything and restarts the measuring window.
 */
package dev.sytevel.vextent.core.run;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Lightweight event, database and task counters. Cheap to update. */
public final class Profiler {

    private final ConcurrentHashMap<String, LongAdder> events = new ConcurrentHashMap<>();

    public final LongAdder dbOps = new LongAdder();
    public final LongAdder blockingDbOnMain = new LongAdder();
    public final LongAdder asyncTasks = new LongAdder();
    /**
     * Epoch millis when counting started, restamped by reset.
     */
    public volatile long since = System.currentTimeMillis();

    public void event(String id) {
        // computeIfAbsent creates each id's counter once, even under concurrent first use.
        events.computeIfAbsent(id, k -> new LongAdder()).increment();
    }

    public Map<String, Long> eventCounts() {
        Map<String, Long> m = new LinkedHashMap<>();
        // Sorted by count, highest first; the LinkedHashMap keeps that order for the caller.
        events.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().sum(), a.getValue().sum()))
                .forEach(e -> m.put(e.getKey(), e.getValue().sum()));
        return m;
    }

    public void reset() {
        events.clear();
        dbOps.reset();
        blockingDbOnMain.reset();
        asyncTasks.reset();
        since = System.currentTimeMillis();
    }
}
