// Stand-in for the Paper server API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task handed to the scheduler. */
public interface BukkitTask {

    /** Unique among all tasks of this server. */
    int getTaskId();

    Plugin getOwner();

    /** Whether the task runs off the primary thread. */
    boolean isSync();

    /** True once {@link #cancel()} was called (or the owning plug-in was disabled). */
    boolean isCancelled();

    /** Stops the task from running again. */
    void cancel();
}
