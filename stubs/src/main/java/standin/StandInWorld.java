// Stand-in for the Paper server API: a flat world kept in memory.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world: stone from y -64 to 63 and air above, plus a map of the blocks that were changed.
 * It keeps its entities, the time of day, the weather, the spawn point and persistent data.
 * Effects that players would see or hear go to the players nearby, and are printed.
 */
public final class StandInWorld implements World {

    /** The lowest and highest block heights. */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    /** The top of the stone ground. */
    public static final int GROUND_Y = 63;

    /** A block position. */
    private record Pos(int x, int y, int z) {
    }

    /** The data of a block entity: persistent data, and an inventory for containers. */
    static final class Tile {
        final StandInDataContainer data = new StandInDataContainer();
        StandInInventory inventory;
    }

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Biome biome;
    private final Map<Pos, Material> changed = new HashMap<>();
    private final Map<Pos, Tile> tiles = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final StandInDataContainer data = new StandInDataContainer();
    private final Random random = new Random();
    private long fullTime;
    private boolean storm;
    private boolean thundering;
    private Location spawn;

    public StandInWorld(String name, UUID uid) {
        this(name, uid, Environment.NORMAL);
    }

    public StandInWorld(String name, UUID uid, Environment environment) {
        this.name = name;
        this.uid = uid;
        this.environment = environment;
        String biomeKey = switch (environment) {
            case NETHER -> "nether_wastes";
            case THE_END -> "the_end";
            default -> "plains";
        };
        this.biome = new StandInBiome(NamespacedKey.minecraft(biomeKey));
        this.spawn = new Location(this, 0.5, GROUND_Y + 1, 0.5);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    /** Every block of this world has the same biome. */
    public Biome getBiome() {
        return biome;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---- blocks ----

    private static Material ground(int y) {
        return y >= MIN_Y && y <= GROUND_Y ? Material.STONE : Material.AIR;
    }

    Material typeAt(int x, int y, int z) {
        Material m = changed.get(new Pos(x, y, z));
        return m != null ? m : ground(y);
    }

    /** Changing a block outside the height range does nothing; a new type drops the old block entity. */
    void setTypeAt(int x, int y, int z, Material type) {
        if (type == null || !type.isBlock()) {
            throw new IllegalArgumentException("Not a block material: " + type);
        }
        if (y < MIN_Y || y > MAX_Y) {
            return;
        }
        Pos p = new Pos(x, y, z);
        if (typeAt(x, y, z) != type) {
            tiles.remove(p);
        }
        if (type == ground(y)) {
            changed.remove(p);
        } else {
            changed.put(p, type);
        }
    }

    BlockState stateAt(StandInBlock block) {
        Material type = block.getType();
        int size = switch (type) {
            case CHEST, BARREL -> 27;
            case FURNACE -> 3;
            default -> 0;
        };
        if (size == 0 && type != Material.OAK_SIGN) {
            return new StandInBlockState(block, type);
        }
        Pos p = new Pos(block.getX(), block.getY(), block.getZ());
        Tile tile = tiles.get(p);
        if (tile == null) {
            tile = new Tile();
            if (size > 0) {
                String title = type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT);
                tile.inventory = new StandInInventory(new StandInContainer(block, type, tile), size, Component.text(title));
            }
            tiles.put(p, tile);
        }
        return size > 0 ? new StandInContainer(block, type, tile) : new StandInTileState(block, type, tile);
    }

    /** Sky light (15 by day, 4 by night) above the highest opaque block, or the light the block gives off. */
    byte lightAt(int x, int y, int z) {
        Material m = typeAt(x, y, z);
        int own = switch (m) {
            case LAVA, FIRE -> 15;
            case TORCH -> 14;
            default -> 0;
        };
        int sky = 0;
        if (y > highestY(x, z, true)) {
            long t = getTime();
            sky = t >= 13000 && t < 23000 ? 4 : 15;
        }
        return (byte) Math.max(own, sky);
    }

    /** The highest non-air block in the column (or opaque block, when opaqueOnly), or MIN_Y - 1. */
    private int highestY(int x, int z, boolean opaqueOnly) {
        int top = GROUND_Y;
        for (Pos p : changed.keySet()) {
            if (p.x == x && p.z == z && p.y > top) {
                top = p.y;
            }
        }
        for (int y = top; y >= MIN_Y; y--) {
            Material m = typeAt(x, y, z);
            if (opaqueOnly ? m.isSolid() && m != Material.GLASS : !m.isAir()) {
                return y;
            }
        }
        return MIN_Y - 1;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    /** The highest non-air block of the location's column (the bottom block when the column is empty). */
    @Override
    public Block getHighestBlockAt(Location location) {
        int x = location.getBlockX();
        int z = location.getBlockZ();
        return getBlockAt(x, Math.max(MIN_Y, highestY(x, z, false)), z);
    }

    // ---- entities ----

    /** Puts an entity in this world (the host calls this when a player joins). */
    public void addEntity(Entity e) {
        if (!entities.contains(e)) {
            entities.add(e);
        }
    }

    /** Takes an entity out of this world (the host calls this when a player quits). */
    public void removeEntity(Entity e) {
        entities.remove(e);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** The entities whose position lies in the box of half-sizes x, y, z around the location. */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p) {
                out.add(p);
            }
        }
        return out;
    }

    private List<Player> playersWithin(Location at, double range) {
        List<Player> out = new ArrayList<>();
        for (Player p : getPlayers()) {
            Location l = p.getLocation();
            double dx = l.getX() - at.getX();
            double dy = l.getY() - at.getY();
            double dz = l.getZ() - at.getZ();
            if (dx * dx + dy * dy + dz * dz <= range * range) {
                out.add(p);
            }
        }
        return out;
    }

    private Location here(Location loc) {
        Location l = loc.clone();
        l.setWorld(this);
        return l;
    }

    /** Only types marked spawnable can be spawned; living types become living entities. */
    @Override
    public Entity spawnEntity(Location loc, EntityType type) {
        if (type == null || !type.isSpawnable()) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        }
        StandInEntity e = type.isAlive()
                ? new StandInLivingEntity(type, UUID.randomUUID(), here(loc))
                : new StandInProjectile(type, UUID.randomUUID(), here(loc), null);
        addEntity(e);
        return e;
    }

    /** Drops a copy of the stack as an item entity at the location. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot drop air");
        }
        StandInItem e = new StandInItem(UUID.randomUUID(), here(location), item.clone());
        addEntity(e);
        return e;
    }

    /** Players within 16 blocks (more for volumes above 1) hear the sound. */
    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        for (Player p : playersWithin(location, Math.max(1f, volume) * 16)) {
            p.playSound(location, sound, volume, pitch);
        }
    }

    /** Players within 32 blocks see the particles. Particles that need extra data are refused. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count,
            double offsetX, double offsetY, double offsetZ, double extra) {
        if (particle.needsData()) {
            throw new IllegalArgumentException("Particle " + particle + " needs data");
        }
        String text = String.format(Locale.ROOT, "%s x%d at %s (spread %.2f, %.2f, %.2f)",
                particle.name().toLowerCase(Locale.ROOT), count, pos(location), offsetX, offsetY, offsetZ);
        for (Player p : playersWithin(location, 32)) {
            if (p instanceof StandInPlayer sp) {
                sp.print("particle", text);
            }
        }
    }

    /** Lightning hurts living entities within 3 blocks by 5 and sets them on fire for 8 seconds. */
    @Override
    public LightningStrike strikeLightning(Location loc) {
        StandInLightning bolt = new StandInLightning(UUID.randomUUID(), here(loc));
        System.out.println("[world " + name + "] lightning at " + pos(loc));
        for (Entity e : new ArrayList<>(entities)) {
            if (e instanceof LivingEntity le && e.getLocation().distanceSquared(loc) <= 9) {
                le.damage(5);
                e.setFireTicks(Math.max(e.getFireTicks(), 160));
            }
        }
        return bolt;
    }

    /**
     * Clears the blocks within the power's radius (not bedrock, obsidian, barriers or liquids),
     * hurts living entities within twice the power, and with setFire lights about a third of the
     * cleared blocks that stand on solid ground.
     */
    @Override
    public boolean createExplosion(Location loc, float power, boolean setFire) {
        System.out.println(String.format(Locale.ROOT, "[world %s] explosion of power %.1f at %s", name, power, pos(loc)));
        int r = (int) Math.ceil(power);
        int cx = loc.getBlockX();
        int cy = loc.getBlockY();
        int cz = loc.getBlockZ();
        List<Pos> cleared = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (power <= 0 || dx * dx + dy * dy + dz * dz > power * power) {
                        continue;
                    }
                    int x = cx + dx;
                    int y = cy + dy;
                    int z = cz + dz;
                    Material m = typeAt(x, y, z);
                    if (m.isAir() || m == Material.BEDROCK || m == Material.OBSIDIAN || m == Material.BARRIER
                            || m == Material.WATER || m == Material.LAVA) {
                        continue;
                    }
                    setTypeAt(x, y, z, Material.AIR);
                    cleared.add(new Pos(x, y, z));
                }
            }
        }
        if (setFire) {
            for (Pos p : cleared) {
                if (typeAt(p.x, p.y, p.z).isAir() && typeAt(p.x, p.y - 1, p.z).isSolid() && random.nextInt(3) == 0) {
                    setTypeAt(p.x, p.y, p.z, Material.FIRE);
                }
            }
        }
        double reach = power * 2;
        for (Entity e : new ArrayList<>(entities)) {
            if (!(e instanceof LivingEntity le) || reach <= 0) {
                continue;
            }
            double d = Math.sqrt(e.getLocation().distanceSquared(loc));
            if (d <= reach) {
                double impact = 1 - d / reach;
                le.damage((int) ((impact * impact + impact) / 2 * 7 * reach + 1));
            }
        }
        return true;
    }

    private static String pos(Location l) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", l.getX(), l.getY(), l.getZ());
    }

    // ---- time, weather, spawn ----

    /** The time of day, 0 to 23999 (0 is sunrise, 6000 noon, 18000 midnight). */
    @Override
    public long getTime() {
        return Math.floorMod(fullTime, 24000L);
    }

    /** Moves forward to the given time of day, so the day count never goes back. */
    @Override
    public void setTime(long time) {
        fullTime += Math.floorMod(time - fullTime, 24000L);
    }


    /** One game tick: time moves on, and every entity ticks (fire burns down, potion effects run out). */
    public void tick() {
        fullTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (e instanceof StandInEntity se) {
                se.tick();
            }
        }
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean hasStorm) {
        this.storm = hasStorm;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    /** Gives false for a location in another world. */
    @Override
    public boolean setSpawnLocation(Location location) {
        if (location.getWorld() != null && location.getWorld() != this) {
            return false;
        }
        spawn = here(location);
        return true;
    }

    @Override
    public String toString() {
        return "World[" + name + "]";
    }
}
