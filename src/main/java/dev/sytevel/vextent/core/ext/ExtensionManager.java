package dev.sytevel.vextent.core.ext;

import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enables and disables {@link VextentExtension}s.
 *
 * <p>Every extension is enabled under its own {@code ext:<id>} registry tag, so
 * everything it registered can be taken back when it is disabled.
 */
public final class ExtensionManager {

    private final Engine engine;

    /** A snapshot of one enabled extension, for display. */
    public record Info(String id, String name, String version, String apiVersion, String provider) {
    }

    public record Outcome(boolean ok, String message) {
    }

    private record Entry(VextentExtension ext, String provider) {
    }

    /**
     * A concurrent map lets list() read without the manager's lock while register and unregister
     * change it.
     */
    private final Map<String, Entry> extensions = new ConcurrentHashMap<>();
    private volatile Runnable changed = () -> {};

    public ExtensionManager(Engine engine) {
        this.engine = engine;
    }

    /**
     * This replaces any earlier listener, so only one is kept. It runs inside the manager's lock,
     * once per extension enabled or disabled.
     */
    public void onChange(Runnable changed) {
        this.changed = changed;
    }

    /**
     * Enable an extension. If enabling fails, the extension is not recorded and
     * whatever it managed to register is rolled back, so a broken extension can never
     * half-install.
     *
     * @param provider what enabled it.
     */
    public synchronized Outcome register(VextentExtension ext, String provider) {
        String id;
        try {
            // An id() that throws or returns null also lands here. Lower-casing first makes
            // "Greetings" and "greetings" the same id.
            id = ext.id().toLowerCase(Locale.ROOT);
        } catch (Throwable t) {
            return new Outcome(false, "Extension has no valid id");
        }
        if (!id.matches("[a-z0-9_-]{1,32}")) {
            return new Outcome(false, "Extension id '" + id + "' must be 1-32 characters of a-z, 0-9, '_' or '-'");
        }
        // The method is synchronized, so two calls with the same id cannot both pass this check.
        if (extensions.containsKey(id)) {
            return new Outcome(false, "An extension with id '" + id + "' is already registered");
        }
        String api = ext.apiVersion();
        if (!VextentApi.compatible(api)) {
            return new Outcome(false, "Extension '" + id + "' needs Vextent API " + api
                    + " but this server provides " + VextentApi.VERSION);
        }

        // Every check runs before onEnable, so a rejected extension never gets to register
        // anything.
        ExtensionContext ctx = new ExtensionContext(engine, id);
        try {
            ext.onEnable(ctx);
        } catch (Throwable t) {
            // Roll back anything it registered before it blew up.
            cleanup(id);
            engine.platform.log(Platform.Level.ERROR,
                    "[Vextent] Extension '" + id + "' failed to enable: " + t);
            if (engine.settings.debug) {
                t.printStackTrace();
            }
            return new Outcome(false, "Extension '" + id + "' failed to enable: " + t.getMessage());
        }

        // The extension is recorded only after onEnable returns. A failed extension is never
        // listed and never disabled later.
        extensions.put(id, new Entry(ext, provider));
        engine.platform.log(Platform.Level.INFO,
                "[Vextent] Extension " + ext.name() + " " + ext.version() + " enabled (API " + api + ").");
        changed.run();
        return new Outcome(true, "enabled");
    }

    private void cleanup(String id) {
        engine.registry.unregisterOwner("ext:" + id);
    }

    /** Disable one extension by id. */
    public synchronized boolean unregister(String id) {
        // The entry is removed before onDisable runs, so the extension leaves the list even if
        // disabling throws.
        Entry e = extensions.remove(id.toLowerCase(Locale.ROOT));
        if (e == null) {
            return false;
        }
        try {
            e.ext.onDisable();
        } catch (Throwable t) {
            engine.platform.log(Platform.Level.WARN,
                    "[Vextent] Extension '" + id + "' threw while disabling: " + t);
        }
        // Cleanup runs whether or not onDisable threw.
        cleanup(e.ext.id().toLowerCase(Locale.ROOT));
        changed.run();
        return true;
    }

    /** Disable every extension added by the given provider. */
    public synchronized int unregisterProvider(String provider) {
        int n = 0;
        // This iterates a copy because unregister removes from the map. The lock is re-entrant, so
        // the nested synchronized call is fine.
        for (Map.Entry<String, Entry> e : new ArrayList<>(extensions.entrySet())) {
            if (e.getValue().provider.equals(provider) && unregister(e.getKey())) {
                n++;
            }
        }
        return n;
    }

    /** Disable everything. */
    public synchronized void disableAll() {
        for (String id : new ArrayList<>(extensions.keySet())) {
            unregister(id);
        }
    }

    public List<Info> list() {
        List<Info> out = new ArrayList<>();
        for (Entry e : extensions.values()) {
            out.add(new Info(e.ext.id(), e.ext.name(), e.ext.version(), e.ext.apiVersion(), e.provider));
        }
        out.sort(Comparator.comparing(Info::id));
        return out;
    }

}
