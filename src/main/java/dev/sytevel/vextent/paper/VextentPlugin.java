/*
 * Hosts the scripting engine inside a Paper server and exposes it to other plugins. onEnable
 * builds the engine, applies config, re-registers the "paper" types and syntax, wires the binder,
 * extension and script managers, prepares variable storage and example scripts, then registers the
 * command, listener and service. Script loading is deferred to a scheduled task, after which the
 * started flag lets extension changes and config reloads restart webhooks and retry failed
 * scripts. onDisable undoes this, flushing and detaching variable backends and removing the
 * "paper" registrations.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.ext.ExtensionManager;
import dev.sytevel.vextent.core.ext.VextentApi;
import dev.sytevel.vextent.core.ext.VextentExtension;
import dev.sytevel.vextent.core.ext.WebhookServer;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.script.ScriptManager;
import dev.sytevel.vextent.core.storage.Backend;
import dev.sytevel.vextent.core.storage.BackendFactory;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VextentPlugin extends JavaPlugin implements Listener {

    Engine engine;
    ScriptManager scripts;
    ExtensionManager extensions;
    PaperBinder binder;
    /**
     * Shared by PaperConfig.apply and the effect and expression registrations, so config reloads
     * reach already registered syntax through this one instance.
     */
    final PaperState state = new PaperState();
    private Backend defaultBackend;
    /**
     * Set to true only inside the first-tick task; until then the extension change callback and
     * reloadAll skip their work. Volatile so the write is visible to whichever thread reads it.
     */
    private volatile boolean started;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists, so getConfig below sees a full file
        // on first run.
        saveDefaultConfig();
        engine = new Engine(new PaperPlatform(this));
        engine.bridgeLoader = getClassLoader();
        PaperConfig.apply(getConfig(), engine, state);

        // (Re)register this plugin's syntax into the global registries before any script loads
        // (unregister first, then register).
        Types.unregisterOwner("paper");
        PaperTypes.register();
        // Must run after the engine exists, because registerSyntax writes into engine.registry.
        registerSyntax();

        binder = new PaperBinder(this);
        engine.binder = binder;
        extensions = new ExtensionManager(engine);
        scripts = new ScriptManager(engine, getDataFolder().toPath().resolve("scripts"),
                "plugins/" + getName() + "/scripts");
        // Ignored before scripts start, since the first-tick load sees every extension anyway;
        // afterwards it schedules a main-thread retry of scripts that previously failed.
        extensions.onChange(() -> {
            if (started) Bukkit.getScheduler().runTask(this, this::reloadFailed);
        });

        // Storage is attached before any script loads, so scripts read persisted variables from
        // the start.
        setupDefaultStorage();
        seedExamples();

        VextentCommand cmd = new VextentCommand(this);
        PluginCommand pc = getCommand("vextent");
        // getCommand returns null when the command is not declared in plugin.yml, in which case no
        // executor is set.
        if (pc != null) { pc.setExecutor(cmd); pc.setTabCompleter(cmd); }

        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getServicesManager().register(VextentService.class, new ServiceImpl(), this, ServicePriority.Normal);

        // Load scripts on the first server tick, after all plugins have been enabled.
        Bukkit.getScheduler().runTask(this, () -> {
            long t0 = System.nanoTime();
            List<ScriptManager.Result> rs = scripts.loadAll();
            scripts.start();
            started = true;
            restartWebhooks();
            // Scripts whose status is neither LOADED nor FAILED are counted in neither total.
            int ok = 0, bad = 0;
            for (ScriptManager.Result r : rs) {
                if (r.status() == ScriptManager.Status.LOADED) ok++;
                else if (r.status() == ScriptManager.Status.FAILED) bad++;
            }
            // For example ok = 1, bad = 2 and 37 ms elapsed logs "Loaded 1 script, 2 failed in 37
            // ms. Use /vextent errors for details."
            getLogger().info("Loaded " + ok + " script" + (ok == 1 ? "" : "s")
                    + (bad > 0 ? ", " + bad + " failed" : "") + " in " + ((System.nanoTime() - t0) / 1_000_000) + " ms. Use /vextent errors for details.");
        });
    }

    /** Stops any running webhook server and starts a new one if webhooks are enabled. */
    void restartWebhooks() {
        WebhookServer old = engine.webhookServer;
        // The old server is stopped and cleared first, so a disabled setting or a failed start
        // leaves no server referenced by the engine.
        if (old != null) { old.stop(); engine.webhookServer = null; }
        if (!engine.settings.webhookEnabled) return;
        WebhookServer ws = new WebhookServer(engine);
        try {
            ws.start(getDataFolder().toPath());
            engine.webhookServer = ws;
            getLogger().info("Webhook server listening on " + ws.address());
        } catch (Exception ex) {
            // On failure engine.webhookServer stays null, so onDisable has nothing to stop.
            getLogger().severe("Webhook server did not start: " + ex.getMessage());
        }
    }

    /** Registers all the Paper-specific syntax into the shared registry as the "paper" owner. */
    private void registerSyntax() {
        Registry r = engine.registry;
        // The registry's owner is swapped to "paper" while the registrations run so each entry is
        // tagged for later removal, then restored; locking the registry keeps other owners from
        // registering under "paper" meanwhile.
        synchronized (r) {
            String prev = r.owner;
            r.owner = "paper";
            PlayerEvents.register(r);
            BlockEntityEvents.register(r);
            MiscEvents.register(r);
            PaperEffects.register(r, state, this);
            PaperExpressions.register(r, state);
            PaperProperties.register(r);
            PaperConditions.register(r);
            PaperFunctions.register(r);
            PaperPlugins.register(r, this);
            r.owner = prev;
        }
    }

    private void setupDefaultStorage() {
        String type = getConfig().getString("storage.default.type", "json");
        Map<String, String> opts = new HashMap<>();
        ConfigurationSection sec = getConfig().getConfigurationSection("storage.default");
        // Every key under storage.default except type becomes a string option for the backend
        // factory.
        if (sec != null) for (String k : sec.getKeys(false)) {
            if (!k.equals("type") && sec.get(k) != null) opts.put(k, String.valueOf(sec.get(k)));
        }
        // Default file name follows the type: "sqlite" gives variables.db, "yaml" gives
        // variables.yml, and any other type, such as "json", gives variables.json.
        opts.putIfAbsent("file", "variables." + (type.equalsIgnoreCase("sqlite") ? "db" : type.equalsIgnoreCase("yaml") ? "yml" : "json"));
        try {
            defaultBackend = BackendFactory.create("default", type, opts, getDataFolder().toPath().resolve("data"), new Pos("config.yml", 0, 0));
        } catch (RuntimeException e) {
            getLogger().severe("Could not set up variable storage: " + e.getMessage() + ". Variables will be kept in memory only.");
            return;
        }
        if (defaultBackend == null) {
            getLogger().info("Variable storage: memory only (variables are lost on restart).");
            return;
        }
        // A factory exception and a null backend both leave variables in memory only; only a real
        // backend is attached.
        engine.vars.attach(defaultBackend, Set.of(), true);
    }

    /** Copies the shipped example scripts, prefixed with "-", into the scripts folder on first run. */
    private void seedExamples() {
        Path dir = getDataFolder().toPath().resolve("scripts");
        // Runs only when the scripts folder is absent, so deleted examples return only if the
        // whole folder is removed.
        if (Files.exists(dir)) return;
        try {
            Files.createDirectories(dir);
            for (String n : List.of("welcome.vxt", "economy.vxt", "skript-sample.sk")) {
                try (InputStream in = getResource("examples/" + n)) {
                    // Missing resources are skipped; an IOException stops the remaining copies and
                    // is only logged.
                    if (in != null) Files.copy(in, dir.resolve("-" + n));
                }
            }
        } catch (IOException e) {
            getLogger().warning("Could not create example scripts: " + e.getMessage());
        }
    }

    void reloadFailed() {
        // Iterates a snapshot of the failing names, since reload may change the failure map during
        // the loop.
        for (String n : new ArrayList<>(scripts.failures().keySet())) scripts.reload(n);
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped partway; variables are flushed before
        // their backends are detached so pending writes are not lost.
        Bukkit.getServicesManager().unregisterAll(this);
        if (extensions != null) extensions.disableAll();
        if (scripts != null) scripts.stop();
        if (engine != null && engine.webhookServer != null) engine.webhookServer.stop();
        if (binder != null) binder.shutdown();
        if (engine != null) {
            engine.vars.flushAll();
            for (Backend b : new ArrayList<>(engine.vars.backends())) engine.vars.detach(b);
            engine.registry.unregisterOwner("paper");
        }
        Types.unregisterOwner("paper");
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent e) {
        // Providers are keyed by plugin name, matching the owner name passed in registerExtension;
        // this plugin's own disable is left to onDisable.
        if (extensions != null && e.getPlugin() != this) {
            extensions.unregisterProvider(e.getPlugin().getName());
        }
    }

    /** Re-reads the config and re-applies the settings; restarts webhooks once scripts have started. */
    void reloadAll() {
        reloadConfig();
        PaperConfig.apply(getConfig(), engine, state);
        // Before scripts start, webhooks are left to the first-tick task.
        if (started) restartWebhooks();
    }

    private final class ServiceImpl implements VextentService {
        public String apiVersion() { return VextentApi.VERSION; }
        public ExtensionManager.Outcome registerExtension(Plugin owner, VextentExtension ext) { return extensions.register(ext, owner.getName()); }
        public boolean unregisterExtension(String id) { return extensions.unregister(id); }
        /**
         * The path is lower-cased with Locale.ROOT and split on dots, so "Economy.Balance" reads
         * the segments ["economy", "balance"]; setVariable builds its segments the same way.
         */
        public Object getVariable(String path) { return engine.vars.get(path.toLowerCase(Locale.ROOT).split("\\.")); }
        public void setVariable(String path, Object value) { engine.vars.set(path.toLowerCase(Locale.ROOT).split("\\."), value); }
        public void callCustomEvent(String name, Map<Object, Object> data) {
            // The copy of data is taken when the call is made, so the caller may reuse its map.
            Map<Object, Object> copy = new LinkedHashMap<>(data);
            Runnable r = () -> Bukkit.getPluginManager().callEvent(new CustomEvent(name, copy));
            // On the main thread the event fires synchronously; from other threads it is queued
            // for the next tick and the call returns at once.
            if (Bukkit.isPrimaryThread()) r.run(); else Bukkit.getScheduler().runTask(VextentPlugin.this, r);
        }
        public void reloadScripts() {
            // Like callCustomEvent, runs now on the main thread or is scheduled from elsewhere, so
            // the reload always happens on the main thread.
            Runnable r = () -> scripts.reloadAll();
            if (Bukkit.isPrimaryThread()) r.run(); else Bukkit.getScheduler().runTask(VextentPlugin.this, r);
        }
    }
}
