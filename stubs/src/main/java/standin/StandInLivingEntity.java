// Stand-in for the Paper server API: a living entity with health, effects and equipment in memory.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** A living entity: health up to its MAX_HEALTH attribute, potion effects, equipment, air and a killer. */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {

    private final StandInAttribute maxHealth;
    private double health;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private StandInEquipment equipment;
    private int remainingAir = 300;
    private boolean invisible;
    private boolean swimming;
    private Player killer;

    public StandInLivingEntity(EntityType type, UUID id, Location location) {
        super(type, id, location);
        this.maxHealth = new StandInAttribute(baseHealth(type));
        this.health = maxHealth.getValue();
    }

    private static double baseHealth(EntityType type) {
        return switch (type) {
            case PIG, COW -> 10;
            case SHEEP, WOLF -> 8;
            case CHICKEN -> 4;
            case SPIDER -> 16;
            default -> 20;
        };
    }

    /** Health is never above the current maximum. */
    @Override
    public double getHealth() {
        return Math.min(health, maxHealth.getValue());
    }

    /** Throws IllegalArgumentException outside 0 to max health; 0 kills. */
    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue()
                    + " but was " + value);
        }
        health = value;
        if (health == 0 && !isDead()) {
            die();
        }
    }

    /** Whether damage does not hurt this entity. */
    protected boolean immune() {
        return isInvulnerable();
    }

    @Override
    public void damage(double amount) {
        if (isDead() || immune() || amount <= 0) {
            return;
        }
        health = Math.max(0, getHealth() - amount);
        if (health == 0) {
            die();
        }
    }

    /** MAX_HEALTH is the only attribute; others give null. */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    /** Replaces any effect of the same type. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /** Creates the equipment the first time it is asked for. */
    protected StandInEquipment createEquipment() {
        return new StandInEquipment();
    }

    @Override
    public StandInEquipment getEquipment() {
        if (equipment == null) {
            equipment = createEquipment();
        }
        return equipment;
    }

    @Override
    public int getRemainingAir() {
        return remainingAir;
    }

    @Override
    public void setRemainingAir(int ticks) {
        this.remainingAir = ticks;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** How high the eyes are above the feet. */
    protected double eyeHeight() {
        return switch (getType()) {
            case PIG -> 0.765;
            case COW -> 1.3;
            case SHEEP -> 1.235;
            case CHICKEN -> 0.644;
            case SPIDER -> 0.65;
            case WOLF -> 0.68;
            case CREEPER -> 1.445;
            case PLAYER -> 1.62;
            default -> 1.74;
        };
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight(), 0);
    }

    /** The first block that is neither air nor liquid along the line of sight, or null. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        World w = eye.getWorld();
        if (w == null) {
            return null;
        }
        Vector dir = eye.getDirection();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            int x = (int) Math.floor(eye.getX() + dir.getX() * d);
            int y = (int) Math.floor(eye.getY() + dir.getY() * d);
            int z = (int) Math.floor(eye.getZ() + dir.getZ() * d);
            Block b = w.getBlockAt(x, y, z);
            if (!b.getType().isAir() && !b.isLiquid()) {
                return b;
            }
        }
        return null;
    }

    @Override
    public Player getKiller() {
        return killer;
    }


    @Override
    public boolean isSwimming() {
        return swimming;
    }


    /** Sets health back to full (used when a player respawns). */
    protected void restoreHealth() {
        health = maxHealth.getValue();
    }

    /** One game tick: fire burns down and potion effects run out (negative durations never do). */
    @Override
    protected void tick() {
        super.tick();
        for (Iterator<Map.Entry<PotionEffectType, PotionEffect>> it = effects.entrySet().iterator(); it.hasNext();) {
            Map.Entry<PotionEffectType, PotionEffect> e = it.next();
            PotionEffect p = e.getValue();
            if (p.getDuration() < 0) {
                continue;
            }
            if (p.getDuration() <= 1) {
                it.remove();
            } else {
                e.setValue(new PotionEffect(p.getType(), p.getDuration() - 1, p.getAmplifier()));
            }
        }
    }
}
