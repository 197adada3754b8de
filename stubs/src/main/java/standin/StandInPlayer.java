// Stand-in for the Paper server API: a player kept in memory; what it is shown is recorded and printed.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player. Op players hold every permission, others none. Everything shown to the player is
 * printed as one line, "[to name] text" for a message and "[kind to name] text" for the rest;
 * the text of messages, action bars, titles, boss bars and kicks is also kept in received().
 */
public final class StandInPlayer extends StandInLivingEntity implements Player {

    private final String name;
    private final StandInPlayerInventory inventory;
    private final List<String> received = new ArrayList<>();
    private final Map<NamespacedKey, StandInAdvancementProgress> advancements = new HashMap<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private boolean online = true;
    private boolean op;
    private boolean playedBefore;
    private Consumer<Component> kickListener;
    private Inventory opened;
    private Scoreboard scoreboard;
    private Component displayName;
    private Component listName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20;
    private float saturation = 5f;
    private int level;
    private int totalExperience;
    private boolean flying;
    private boolean allowFlight;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private boolean sneaking;
    private boolean sprinting;
    private boolean blocking;
    private int ping;
    private InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    private Locale locale = Locale.US;

    /** A player who is online, not op and has not played before. */
    public StandInPlayer(String name, UUID id, Location location) {
        super(EntityType.PLAYER, id, location);
        this.name = name;
        this.inventory = new StandInPlayerInventory(this);
    }

    private static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Prints one line "[kind to name] text" (or "[to name] text" when kind is empty). */
    void print(String kind, String text) {
        System.out.println("[" + (kind.isEmpty() ? "" : kind + " ") + "to " + name + "] " + text);
    }

    private void show(String kind, String text) {
        received.add(text);
        print(kind, text);
    }

    /** The plain text of every message, action bar, title, boss bar and kick shown, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    // ---- identity, connection, permissions ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Going offline closes any open inventory and counts as having played. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            opened = null;
            playedBefore = true;
        }
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }


    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Ops hold every permission; other players hold none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    /** Called with the reason whenever the player is kicked (the host uses it to end the session). */
    public void onKick(Consumer<Component> listener) {
        this.kickListener = listener;
    }

    /** Shows the reason, marks the player offline and takes it out of its world. */
    @Override
    public void kick(Component message) {
        received.add(plain(message));
        System.out.println("[kick " + name + "] " + plain(message));
        setOnline(false);
        if (getWorld() instanceof StandInWorld w) {
            w.removeEntity(this);
        }
        if (kickListener != null) {
            kickListener.accept(message);
        }
    }

    /** The stand-in has no client to send the command list to, so there is nothing to do. */
    @Override
    public void updateCommands() {
    }

    @Override
    public int getPing() {
        return ping;
    }


    @Override
    public InetSocketAddress getAddress() {
        return address;
    }


    @Override
    public Locale locale() {
        return locale;
    }


    // ---- what the player is shown ----

    @Override
    public void sendMessage(Component message) {
        show("", plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar", plain(message));
    }

    /** Shown as "title" or "title / subtitle". */
    @Override
    public void showTitle(Title title) {
        String sub = plain(title.subtitle());
        show("title", plain(title.title()) + (sub.isEmpty() ? "" : " / " + sub));
    }

    @Override
    public void clearTitle() {
        print("title", "(cleared)");
    }

    /** Showing a bar that is already shown does nothing. */
    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) {
            show("bossbar", plain(bar.name()));
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) {
            print("bossbar", "(hidden) " + plain(bar.name()));
        }
    }

    /** The boss bars shown to the player now. */
    public Set<BossBar> bossBars() {
        return new LinkedHashSet<>(bossBars);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        print("sound", String.format(Locale.ROOT, "%s (volume %.2f, pitch %.2f)", sound, volume, pitch));
    }

    // ---- inventory ----

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    protected StandInEquipment createEquipment() {
        return new StandInEquipment(inventory);
    }

    @Override
    public void openInventory(Inventory inv) {
        opened = inv;
        print("inventory", inv instanceof StandInSlots s ? plain(s.title()) : "");
    }

    @Override
    public void closeInventory() {
        if (opened != null) {
            opened = null;
            print("inventory", "(closed)");
        }
    }

    /** The inventory the player has open, or null. */
    public Inventory openedInventory() {
        return opened;
    }


    @Override
    public boolean isBlocking() {
        return blocking;
    }

    // ---- advancements, scoreboard, names ----

    /** Throws IllegalArgumentException for advancements the stand-in did not create. */
    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        if (!(advancement instanceof StandInAdvancement a)) {
            throw new IllegalArgumentException("Unknown advancement " + advancement);
        }
        return advancements.computeIfAbsent(a.getKey(), k -> new StandInAdvancementProgress(a));
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) {
            throw new IllegalArgumentException("Scoreboard cannot be null");
        }
        this.scoreboard = scoreboard;
    }

    /** The scoreboard the player sees: the server's main one until another is set. */
    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    /** The display name, or the player's name when none is set. */
    @Override
    public Component displayName() {
        return displayName != null ? displayName : Component.text(name);
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public Component playerListName() {
        return listName != null ? listName : Component.text(name);
    }

    @Override
    public void playerListName(Component name) {
        this.listName = name;
    }

    // ---- game state ----

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Creative and spectator allow flight (spectators always fly); survival and adventure do not. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("Mode cannot be null");
        }
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (allowFlight && flying);
    }

    /** Creative and spectator players take no damage. */
    @Override
    protected boolean immune() {
        return super.immune() || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
    }

    @Override
    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setFoodLevel(int value) {
        this.food = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        this.totalExperience = exp;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    /** Throws IllegalArgumentException when flight is not allowed. */
    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    /** Taking flight away also stops flying. */
    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    /** Throws IllegalArgumentException outside -1 to 1. */
    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
        this.walkSpeed = value;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        checkSpeed(value);
        this.flySpeed = value;
    }

    private static void checkSpeed(float value) {
        if (value < -1 || value > 1) {
            throw new IllegalArgumentException(value + " is too high or too low; speeds go from -1 to 1");
        }
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }


    @Override
    public boolean isSprinting() {
        return sprinting;
    }


    @Override
    public boolean isOnGround() {
        return !flying && super.isOnGround();
    }

    // ---- death ----

    /** A dead player closes its inventory and stays in its world until it respawns. */
    @Override
    protected void die() {
        closeInventory();
        super.die();
    }

    @Override
    protected boolean leavesWorldOnDeath() {
        return false;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && online;
    }

    /** Brings a dead player back with full health and food at the given place. */
    public void respawn(Location at) {
        revive();
        restoreHealth();
        food = 20;
        saturation = 5f;
        teleport(at);
    }

    /** Equal to an offline player with the same id, as to itself. */
    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && p.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "Player[" + name + "]";
    }
}
