// Stand-in for the Paper server API: an event that listeners can cancel.
package org.bukkit.event;

/** An event whose outcome listeners can cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
