// Stand-in for the Paper server API: runs plug-in code on later ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Delays and periods are in ticks. Sync tasks run on the primary thread, never inline: the
 * earliest is the next tick. Async tasks run on a thread pool once their delay has passed.
 */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Cancels one task by id. */
    void cancelTask(int taskId);

    /** Cancels every task of the plug-in. */
    void cancelTasks(Plugin plugin);
}
