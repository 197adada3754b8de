// Stand-in for the Paper server API: the state every entity keeps in memory.
package standin;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

/** What every entity keeps: type, id, location, custom name, flags, fire ticks and persistent data. */
public abstract class StandInEntity implements Entity {

    private final EntityType type;
    private final UUID id;
    private Location location;
    private Component customName;
    private int fireTicks;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private boolean gravity = true;
    private boolean dead;
    private boolean removed;
    private final StandInDataContainer data = new StandInDataContainer();

    protected StandInEntity(EntityType type, UUID id, Location location) {
        if (location == null) {
            throw new IllegalArgumentException("An entity needs a location");
        }
        this.type = type;
        this.id = id;
        this.location = location.clone();
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /** A copy of where the entity is. */
    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity, into another world's entity list when the world changes. Dead entities stay. */
    @Override
    public boolean teleport(Location target) {
        if (dead || removed || target == null) {
            return false;
        }
        World from = getWorld();
        location = target.clone();
        if (location.getWorld() == null) {
            location.setWorld(from);
        }
        if (from != location.getWorld()) {
            if (from instanceof StandInWorld w) {
                w.removeEntity(this);
            }
            if (location.getWorld() instanceof StandInWorld w) {
                w.addEntity(this);
            }
        }
        return true;
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component name) {
        this.customName = name;
    }

    /** The custom name as plain text, or the type's name such as "Zombie". */
    @Override
    public String getName() {
        if (customName != null) {
            return PlainTextComponentSerializer.plainText().serialize(customName);
        }
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /** Entities other than players hold no permissions. */
    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        this.glowing = flag;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean flag) {
        this.silent = flag;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    /** On the ground when standing exactly on top of a solid block. */
    @Override
    public boolean isOnGround() {
        World w = getWorld();
        if (w == null) {
            return false;
        }
        double y = location.getY();
        if (y - Math.floor(y) > 0.001) {
            return false;
        }
        return w.getBlockAt(location.getBlockX(), (int) Math.floor(y) - 1, location.getBlockZ()).getType().isSolid();
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /** Valid while alive and not removed. */
    @Override
    public boolean isValid() {
        return !dead && !removed;
    }

    /** Takes the entity out of its world for good. */
    public void remove() {
        removed = true;
        if (getWorld() instanceof StandInWorld w) {
            w.removeEntity(this);
        }
    }

    /** Marks the entity dead and, unless it is a player, takes it out of its world. */
    protected void die() {
        dead = true;
        if (leavesWorldOnDeath() && getWorld() instanceof StandInWorld w) {
            w.removeEntity(this);
        }
    }

    /** Whether a dead entity leaves its world at once. */
    protected boolean leavesWorldOnDeath() {
        return true;
    }

    /** Brings a dead entity back (used when a player respawns). */
    protected void revive() {
        dead = false;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    /** One game tick: fire burns down. */
    protected void tick() {
        if (fireTicks > 0) {
            fireTicks--;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + " " + id + "]";
    }
}
