package dev.sytevel.vextent.paper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.entity.Entity;

/** Mutable runtime state. */
public final class PaperState {

    /** Named boss bars. */
    public final Map<String, BossBar> bossbars = new ConcurrentHashMap<>();

    /** The most recently spawned entity. */
    public volatile Entity lastSpawned;

    /**
     * Starts enabled. Because the field is volatile, a write from one thread is seen by later
     * reads on other threads.
     */
    public volatile boolean consoleCommands = true;
    /** Safety bounds. */
    public volatile double maxExplosionPower = 20.0;
    public volatile int maxEntityRadius = 128;
}
