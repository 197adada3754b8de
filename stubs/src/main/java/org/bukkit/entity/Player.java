// Stand-in for the Paper server API: a connected player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.scoreboard.Scoreboard;

/** A connected player. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    void kick(Component message);
    void updateCommands();
    void playSound(Location location, String sound, float volume, float pitch);
    void openInventory(Inventory inventory);
    void closeInventory();
    AdvancementProgress getAdvancementProgress(Advancement advancement);
    void setScoreboard(Scoreboard scoreboard);
    Component displayName();
    void displayName(Component displayName);
    Component playerListName();
    void playerListName(Component name);
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    int getFoodLevel();
    void setFoodLevel(int value);
    float getSaturation();
    void setSaturation(float value);
    int getLevel();
    void setLevel(int level);
    int getTotalExperience();
    void setTotalExperience(int exp);
    boolean isFlying();
    void setFlying(boolean value);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    float getWalkSpeed();
    void setWalkSpeed(float value);
    float getFlySpeed();
    void setFlySpeed(float value);
    boolean isSneaking();
    boolean isSprinting();
    int getPing();
    InetSocketAddress getAddress();
    Locale locale();
}
