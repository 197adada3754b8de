/*
 * Per-origin counters for runs, total and maximum time, and errors. record counts a complete run,
 * while addNanos adds the time of a resumed slice without counting another run.
 */
package dev.sytevel.vextent.core.run;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/** Per-origin run statistics. */
public final class Stats {

    public final LongAdder runs = new LongAdder();
    public final LongAdder nanos = new LongAdder();
    public final LongAdder errors = new LongAdder();
    public final AtomicLong max = new AtomicLong();
    public volatile long lastSlowWarn;

    public void record(long n) {
        runs.increment();
        nanos.add(n);
        // Retries only while n is still larger than the current maximum: with max 3 and n 5 it
        // stores 5; if another thread has meanwhile stored 7, the loop rereads 7 and stops.
        for (long m = max.get(); n > m && !max.compareAndSet(m, n); m = max.get()) { }
    }

    public double avgMicros() {
        long r = runs.sum();
        // Average in microseconds: 3 runs totalling 6_000_000 ns give 2000.0; with no runs the
        // result is 0.
        return r == 0 ? 0 : nanos.sum() / 1000.0 / r;
    }

    public double totalMillis() { return nanos.sum() / 1_000_000.0; }

    /** Adds time without counting a new run; still tracks the maximum. */
    public void addNanos(long n) {
        nanos.add(n);
        for (long m = max.get(); n > m && !max.compareAndSet(m, n); m = max.get()) { }
    }

    public void reset() { runs.reset(); nanos.reset(); errors.reset(); max.set(0); }
}
