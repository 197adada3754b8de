// Stand-in for the Paper server API: an entity with health, effects and equipment.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** An entity with health, potion effects and equipment. */
public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    void damage(double amount);
    AttributeInstance getAttribute(Attribute attribute);
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    EntityEquipment getEquipment();
    int getRemainingAir();
    void setRemainingAir(int ticks);
    boolean isInvisible();
    void setInvisible(boolean invisible);
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);
    Player getKiller();
    boolean isSwimming();
}
