/*
 * Copies the plugin's FileConfiguration into the engine's Settings and into PaperState, reading
 * each key with a built-in default. Numeric values are clamped with Math.max and Math.min, so a
 * value below a floor is raised to it rather than rejected. The final steps also set the static
 * stack-capture flag from the debug setting and replace the engine's error log with a new one
 * sized from the config.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.error.ErrorLog;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Settings;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/** Applies the plugin configuration to the engine settings and the Paper state. */
final class PaperConfig {
    private PaperConfig() {
    }

    /**
     * Strips each entry and drops null or blank ones, lowercasing with the root locale unless
     * keepCase is set. Entries that match after this collapse, so " Foo " and "foo" give one
     * entry. The result is an unmodifiable copy.
     */
    private static Set<String> lower(List<String> l, boolean keepCase) {
        Set<String> s = new HashSet<>();
        for (String x : l) if (x != null && !x.isBlank()) s.add(keepCase ? x.strip() : x.strip().toLowerCase(Locale.ROOT));
        return Set.copyOf(s);
    }

    static void apply(FileConfiguration c, Engine e, PaperState st) {
        Settings s = e.settings;
        s.asyncEnabled = c.getBoolean("performance.async", true);
        s.profiling = c.getBoolean("performance.profiling", true);
        // A negative value becomes 0.
        s.slowWarningMillis = Math.max(0, c.getLong("performance.slow-warning-ms", 50));
        // A configured 5 is raised to the 20-tick floor.
        s.saveIntervalTicks = Math.max(20, c.getLong("performance.save-interval-ticks", 600));

        // Limits below 1 are raised to 1, so 0 or a negative value can never give a zero limit.
        s.maxLoopIterations = Math.max(1, c.getInt("security.max-loop-iterations", 100_000));
        s.maxRecursionDepth = Math.max(1, c.getInt("security.max-recursion-depth", 128));
        s.maxTasksPerScript = Math.max(1, c.getInt("security.max-tasks-per-script", 2000));
        s.maxEventDepth = Math.max(1, c.getInt("security.max-event-depth", 8));
        s.maxExecutionMillis = Math.max(0, c.getLong("security.max-execution-ms", 5000));
        // The floor here is 100, so a configured 10 becomes 100.
        s.maxCollectionSize = Math.max(100, c.getInt("security.max-collection-size", 1_000_000));
        s.maxDbOpsPerSecond = Math.max(0, c.getInt("security.max-db-ops-per-second", 2000));

        s.javaBridge = c.getBoolean("security.java-bridge.enabled", false);
        // Java bridge entries keep their case, while HTTP allow entries are lowercased.
        s.javaAllow = lower(c.getStringList("security.java-bridge.allow"), true);
        s.httpAllow = lower(c.getStringList("security.http.allow"), false);
        s.httpTimeoutMs = Math.max(500, c.getInt("security.http.timeout-ms", 10_000));
        s.httpMaxBytes = Math.max(1024, c.getInt("security.http.max-response-bytes", 1_048_576));
        s.httpMaxRedirects = Math.max(0, c.getInt("security.http.max-redirects", 3));
        // Clamped on both sides: 9 becomes 5 and -1 becomes 0.
        s.httpRetries = Math.max(0, Math.min(5, c.getInt("security.http.retries", 2)));
        s.httpRatePerMinute = Math.max(0, c.getInt("security.http.max-requests-per-minute", 120));
        s.httpAllowPrivate = c.getBoolean("security.http.allow-private", false);
        s.httpAllowInsecure = c.getBoolean("security.http.allow-insecure", false);
        s.httpUserAgent = c.getString("security.http.user-agent", "Vextent");

        s.webhookEnabled = c.getBoolean("webhooks.enabled", false);
        s.webhookHost = c.getString("webhooks.host", "127.0.0.1");
        // Kept within the TCP port range 0 to 65535.
        s.webhookPort = Math.max(0, Math.min(65535, c.getInt("webhooks.port", 8765)));
        s.webhookToken = c.getString("webhooks.token", "");
        s.webhookAnonymous = c.getBoolean("webhooks.allow-anonymous", false);
        // Unlike the allow lists above, entries are used as given: they are not stripped,
        // lowercased or filtered, and the set stays mutable.
        s.webhookIps = new HashSet<>(c.getStringList("webhooks.allowed-ips"));
        s.webhookMaxBody = Math.max(1024, c.getInt("webhooks.max-body-bytes", 262_144));
        s.webhookRatePerMinute = Math.max(0, c.getInt("webhooks.max-requests-per-minute", 120));
        s.webhookTimeoutMs = Math.max(500, c.getInt("webhooks.response-timeout-ms", 5000));
        s.webhookKeystore = c.getString("webhooks.tls.keystore", "");
        s.webhookKeystorePassword = c.getString("webhooks.tls.password", "");

        st.consoleCommands = c.getBoolean("security.console-commands", true);
        // The floor here is the double 0.0, while the entity radius below has a floor of 1.
        st.maxExplosionPower = Math.max(0, c.getDouble("security.max-explosion-power", 20.0));
        st.maxEntityRadius = Math.max(1, c.getInt("security.max-entity-radius", 128));

        s.skriptCompat = c.getBoolean("compatibility.skript", true);
        s.debug = c.getBoolean("debug.enabled", false);
        // A static field, so the setting reaches beyond this engine instance.
        VextentException.captureStacks = s.debug;
        s.errorLogSize = Math.max(10, c.getInt("debug.error-log-size", 200));
        // Built after errorLogSize is clamped, so the value passed is at least 10. The previous
        // log object is replaced.
        e.errors = new ErrorLog(s.errorLogSize);
    }
}
