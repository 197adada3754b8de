package dev.sytevel.vextent.core.run;

import java.nio.file.Path;

/**
 * The seam between the Vextent core and the server it runs on: threads, scheduling, logging and storage location.
 */
public interface Platform {

    boolean isMainThread();

    void runMain(Runnable task);

    void runAsync(Runnable task);

    /**
     * Delay is in server ticks; async selects a worker thread instead of the main thread.
     */
    Task runLater(long delayTicks, boolean async, Runnable task);

    /**
     * The returned handle is what TaskRegistry cancels.
     */
    Task runTimer(long delayTicks, long periodTicks, boolean async, Runnable task);

    void log(Level level, String message);

    Path dataFolder();

    /** Current server tick counter. */
    long currentTick();

    enum Level { DEBUG, INFO, WARN, ERROR }
}
