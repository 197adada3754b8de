/*
 * Mutable runtime limits and switches, read at each use by the engine and frames, so a new value
 * takes effect at the next check rather than needing a restart. Sets are replaced as a whole, and
 * the volatile write publishes the new set to running threads.
 */
package dev.sytevel.vextent.core.run;

import java.util.Set;

/**
 * Live, reloadable settings. Fields are volatile so running scripts always see the current values without locking.
 */
public final class Settings {

    public volatile boolean asyncEnabled = true;
    public volatile boolean profiling = true;
    public volatile boolean debug = false;
    public volatile boolean skriptCompat = true;
    public volatile boolean warnBlockingMain = true;

    public volatile int maxLoopIterations = 100_000;
    public volatile int maxRecursionDepth = 128;
    /**
     * Ceiling on pending waits, spawned frames and async function calls per origin, checked
     * against the origin's task counter.
     */
    public volatile int maxTasksPerScript = 2000;
    /**
     * Nested fire calls allowed on one thread before an event is refused.
     */
    public volatile int maxEventDepth = 8;
    /** Warn when a script runs this long on the main thread. 0 = never. */
    public volatile long slowWarningMillis = 50;
    /**
     * Per-slice wall-clock limit; 0 gives a zero deadline, which disables the check in Frame.step.
     */
    public volatile long maxExecutionMillis = 5000;
    public volatile int maxCollectionSize = 1_000_000;
    /**
     * A value of 0 or less turns the per-second database limit off.
     */
    public volatile int maxDbOpsPerSecond = 2000;
    /**
     * Read only when the engine is constructed, to size its error log.
     */
    public volatile int errorLogSize = 200;
    public volatile long saveIntervalTicks = 600;

    public volatile boolean javaBridge = false;
    /**
     * Empty immutable sets by default; assign a new set rather than mutating one.
     */
    public volatile Set<String> javaAllow = Set.of();
    public volatile Set<String> httpAllow = Set.of();
    public volatile int httpTimeoutMs = 10_000;
    public volatile int httpMaxBytes = 1_048_576;
    public volatile int httpMaxRedirects = 3;
    public volatile int httpRetries = 2;
    public volatile int httpRatePerMinute = 120;
    public volatile boolean httpAllowPrivate = false;
    public volatile boolean httpAllowInsecure = false;
    public volatile String httpUserAgent = "Vextent";

    public volatile boolean webhookEnabled = false;
    public volatile String webhookHost = "127.0.0.1";
    public volatile int webhookPort = 8765;
    public volatile String webhookToken = "";
    public volatile boolean webhookAnonymous = false;
    public volatile Set<String> webhookIps = Set.of();
    public volatile int webhookMaxBody = 256 * 1024;
    public volatile int webhookRatePerMinute = 120;
    public volatile int webhookTimeoutMs = 5000;
    public volatile String webhookKeystore = "";
    public volatile String webhookKeystorePassword = "";
}
