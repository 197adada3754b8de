// Stand-in for the Paper server API: a team on a scoreboard.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;

/** A team on a scoreboard: its entries, prefix, suffix and friendly-fire rule. */
public interface Team {
    void unregister();
    void addPlayer(OfflinePlayer player);
    boolean removePlayer(OfflinePlayer player);
    void prefix(Component prefix);
    void suffix(Component suffix);
    void setAllowFriendlyFire(boolean enabled);
}
