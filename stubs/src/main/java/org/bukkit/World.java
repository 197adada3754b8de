// Stand-in for the Paper server API: a world with blocks, entities, time and weather.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;

/** A world: blocks, entities, time of day, weather and a spawn point. */
public interface World extends PersistentDataHolder {
    String getName();
    UUID getUID();
    Block getBlockAt(int x, int y, int z);
    Block getHighestBlockAt(Location location);
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, String sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    Entity spawnEntity(Location loc, EntityType type);
    LightningStrike strikeLightning(Location loc);
    boolean createExplosion(Location loc, float power, boolean setFire);
    List<Entity> getEntities();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    List<Player> getPlayers();
    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean hasStorm);
    boolean isThundering();
    void setThundering(boolean thundering);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    Environment getEnvironment();

    /** The kind of world. */
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
