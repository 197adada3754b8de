/*
 * Implements the core Platform contract on top of Bukkit. Work can run on the main thread,
 * asynchronously, after a delay or on a timer, and each BukkitTask is wrapped as a core Task.
 * After the plugin is disabled, runMain and runAsync drop work coming from other threads, and
 * runLater and runTimer return the shared DEAD task. Logging goes to the plugin logger one line at
 * a time.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.run.Platform;
import dev.sytevel.vextent.core.run.Task;

import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The Platform contract backed by the Bukkit scheduler.
 */
final class PaperPlatform implements Platform {

    private final Plugin plugin;

    PaperPlatform(Plugin plugin) { this.plugin = plugin; }

    @Override
    public boolean isMainThread() { return Bukkit.isPrimaryThread(); }

    @Override
    public void runMain(Runnable r) {
        // On the main thread the work runs inline before runMain returns; from any other thread it
        // is queued for a later tick.
        if (Bukkit.isPrimaryThread()) { r.run(); return; }
        // Never block: a disabled plugin silently drops the work
        if (!plugin.isEnabled()) return;
        Bukkit.getScheduler().runTask(plugin, r);
    }

    @Override
    public void runAsync(Runnable r) {
        // Async work is dropped once the plugin is disabled.
        if (!plugin.isEnabled()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, r);
    }

    /**
     * A shared placeholder that reports itself as already cancelled with id -1 and ignores
     * cancel().
     */
    private static final Task DEAD = new Task() {
        @Override public void cancel() {}
        @Override public boolean isCancelled() { return true; }
        @Override public int id() { return -1; }
    };

    /**
     * Forwards cancel, the cancelled state and the id to the Bukkit task.
     */
    private static Task wrap(BukkitTask t) {
        return new Task() {
            @Override public void cancel() { t.cancel(); }
            @Override public boolean isCancelled() { return t.isCancelled(); }
            @Override public int id() { return t.getTaskId(); }
        };
    }

    @Override
    public Task runLater(long ticks, boolean bukkitAsync, Runnable r) {
        if (!plugin.isEnabled()) return DEAD; // a disabled plugin gets a task that never runs
        // Delays below one tick are raised to one, so runLater(0, ...) still waits one tick.
        long delay = Math.max(1, ticks);
        return wrap(bukkitAsync
                ? Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, r, delay)
                : Bukkit.getScheduler().runTaskLater(plugin, r, delay));
    }

    @Override
    public Task runTimer(long delay, long period, boolean bukkitAsync, Runnable r) {
        if (!plugin.isEnabled()) return DEAD;
        // Both the initial delay and the period are at least one tick, so a period of 0 repeats
        // every tick.
        long d = Math.max(1, delay);
        long p = Math.max(1, period);
        return wrap(bukkitAsync
                ? Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, r, d, p)
                : Bukkit.getScheduler().runTaskTimer(plugin, r, d, p));
    }

    @Override
    public void log(Level level, String message) {
        Logger l = plugin.getLogger();
        // The limit of -1 keeps trailing empty lines, so "a\n" logs "a" followed by an empty line.
        for (String line : message.split("\n", -1)) {
            switch (level) {
                case ERROR -> l.log(java.util.logging.Level.SEVERE, line);
                case WARN -> l.log(java.util.logging.Level.WARNING, line);
                // DEBUG maps to FINE, which the plugin logger shows only if its level allows it.
                case DEBUG -> l.log(java.util.logging.Level.FINE, line);
                default -> l.log(java.util.logging.Level.INFO, line);
            }
        }
    }

    @Override
    public Path dataFolder() { return plugin.getDataFolder().toPath(); }

    @Override
    public long currentTick() { return Bukkit.getCurrentTick(); }
}
