// Stand-in for the Paper server API: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/** An entity in a world. */
public interface Entity extends CommandSender, PersistentDataHolder {
    EntityType getType();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    Component customName();
    void customName(Component name);
    int getFireTicks();
    void setFireTicks(int ticks);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isGlowing();
    void setGlowing(boolean flag);
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
    boolean isSilent();
    void setSilent(boolean flag);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isOnGround();
    boolean isDead();
    boolean isValid();
}
