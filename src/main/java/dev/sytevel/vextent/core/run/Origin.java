package dev.sytevel.vextent.core.run;

import java.util.concurrent.atomic.AtomicInteger;

/** What owns a running frame. Supplies its own stats and task counter. */
public interface Origin {

    String scriptName();

    /** Short label for messages about this origin. */
    String label();

    Stats stats();

    /**
     * Pending scheduled work for this origin, checked against maxTasksPerScript.
     */
    AtomicInteger tasks();

    /**
     * When false, resumed frames of this origin do not run.
     */
    default boolean isActive() { return true; }
}
