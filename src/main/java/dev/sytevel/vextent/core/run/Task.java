package dev.sytevel.vextent.core.run;

/** Handle for a scheduled unit of work. */
public interface Task {
    void cancel();

    boolean isCancelled();

    /**
     * The registry's own ids are separate longs, not this value.
     */
    int id();
}
