// Stand-in for the Paper server API: the host program that loads plug-ins, ticks and reads the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * A plain host that lets plug-ins run: it loads them, runs ticks (scheduler tasks), keeps
 * players and one world, and handles console lines. No game is simulated.
 *
 * <p>Tests use it in-process: {@code new StandInServer(dir).install()}, {@code loadPlugin(...)},
 * {@code enablePlugins()}, then {@code tick()}, {@code console(line)} and the recorded output.
 * The thread that calls {@link #tick()} is the primary thread (before the first tick it is the
 * thread that created the server).
 *
 * <p>Console lines: a plain line is a command (ServerCommandEvent, then dispatch); {@code stop}
 * stops the server; lines starting with {@code @} act as players: {@code @join <name>},
 * {@code @quit <name>}, {@code @chat <name> <text>}, {@code @as <name> <command line>},
 * {@code @op <name>}, {@code @click <name> <slot>}, {@code @tab <command line>}.
 */
public final class StandInServer implements Server {

    /** The Minecraft version whose API this stand-in follows. */
    public static final String MINECRAFT_VERSION = "1.21.1";
    private static final String NAME = "StandIn";
    private static final String IMPLEMENTATION_VERSION = "1.0.0";
    private static final long TICK_NANOS = 50_000_000L;
    private static final String PLAYER_USAGE = "Player lines: @join <name>, @quit <name>, @chat <name> <text>, "
            + "@as <name> <command line>, @op <name>, @click <name> <slot>, @tab <command line>";

    private final Path root;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInScoreboardManager scoreboardManager = new StandInScoreboardManager();
    private final StandInConsole console;
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final List<Plugin> enabledOrder = new CopyOnWriteArrayList<>();

    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final StandInWorld defaultWorld;
    /** Every player seen, by lower-case name and by id. */
    private final Map<String, StandInPlayer> knownByName = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> knownById = new HashMap<>();
    private final Map<UUID, StandInOfflinePlayer> strangers = new HashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final int maxPlayers = 20;
    /** A few vanilla story advancements, by key, with their criterion names. */
    private final Map<NamespacedKey, Advancement> advancements = new HashMap<>();

    /** Runs the events a real server fires off the main thread (pre-login, chat). */
    private final ExecutorService network = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StandIn Network");
        t.setDaemon(true);
        return t;
    });

    private volatile Thread primary = Thread.currentThread();
    private final AtomicInteger currentTick = new AtomicInteger();
    /** Start times of the ticks of the last 15 minutes, and durations of the last 100 ticks. */
    private final Deque<Long> tickStarts = new ArrayDeque<>();
    private final Deque<Long> tickDurations = new ArrayDeque<>();

    private final List<String> output = new ArrayList<>();
    private final Queue<String> pendingLines = new ConcurrentLinkedQueue<>();
    private volatile boolean stopped;
    private volatile boolean stopRequested;

    /** A server whose plug-in data folders are {@code <root>/plugins/<name>}. */
    public StandInServer(Path root) {
        this.root = root;
        this.scheduler = new StandInScheduler(this);
        this.pluginManager = new StandInPluginManager(this);
        this.console = new StandInConsole(this::print);
        // The same id on every start, so saved references to the world stay valid.
        this.defaultWorld = new StandInWorld("world", UUID.nameUUIDFromBytes("world".getBytes(StandardCharsets.UTF_8)));
        worlds.add(defaultWorld);
        for (String[] a : new String[][] {{"story/root", "crafting_table"}, {"story/mine_stone", "get_stone"},
                {"story/upgrade_tools", "stone_pickaxe"}, {"story/smelt_iron", "iron"}}) {
            advancements.put(NamespacedKey.minecraft(a[0]), new StandInAdvancement(NamespacedKey.minecraft(a[0]), List.of(a[1])));
        }
    }

    /** Makes this the server behind {@link Bukkit}; returns this. */
    public StandInServer install() {
        Bukkit.setServer(this);
        return this;
    }

    /** The id a player with this name always gets (as on an offline-mode server). */
    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- output ----

    /** Prints one line and keeps it for {@link #output()}. */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        System.out.println(line);
    }

    /** Every line the host printed so far: plug-in logs, console messages and host notices. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Plain text of every message the console sender was sent, in order. */
    public List<String> consoleReceived() {
        return console.received();
    }

    // ---- plug-ins ----

    /** Loads a plug-in jar: its plugin.yml and main class. It is enabled by {@link #enablePlugins()}. */
    public JavaPlugin loadPlugin(Path jar) throws IOException {
        PluginClassLoader loader = new PluginClassLoader(jar.toUri().toURL(), StandInServer.class.getClassLoader(), loaders);
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            loaders.remove(loader);
            loader.close();
            throw new IOException(jar + " has no plugin.yml");
        }
        return loadPlugin(loader, read(yml));
    }

    /** Loads a plug-in whose plugin.yml and classes the loader (for example the test class path) provides. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml on the class path");
        return loadPlugin(loader, read(yml));
    }

    /** Loads a plug-in from plugin.yml text, taking its main class from the loader. */
    public JavaPlugin loadPlugin(ClassLoader loader, String pluginYml) {
        PluginDescription d = PluginDescription.parse(pluginYml);
        File dataFolder = root.resolve("plugins").resolve(d.getName()).toFile();
        Logger logger = new StandInLogger(d.getName(), this::print);
        logger.info("Loading " + d.getName() + " v" + d.getVersion());
        JavaPlugin plugin;
        try {
            plugin = JavaPluginLoader.create(loader, d, dataFolder, logger);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot create the main class " + d.getMainClass() + " of " + d.getName(), e);
        }
        pluginManager.add(plugin);
        return plugin;
    }

    private static String read(URL url) throws IOException {
        URLConnection c = url.openConnection();
        c.setUseCaches(false);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Enables every loaded plug-in that is not enabled yet, each after the plug-ins it depends on.
     * A plug-in whose dependency is missing or did not enable stays disabled.
     */
    public void enablePlugins() {
        List<Plugin> waiting = new ArrayList<>();
        for (Plugin p : pluginManager.inOrder()) if (!p.isEnabled()) waiting.add(p);
        boolean progress = true;
        while (progress && !waiting.isEmpty()) {
            progress = false;
            for (Plugin p : new ArrayList<>(waiting)) {
                boolean ready = true;
                for (String dep : p.getPluginMeta().getPluginDependencies()) {
                    ready &= pluginManager.isPluginEnabled(dep);
                }
                if (!ready) continue;
                waiting.remove(p);
                progress = true;
                pluginManager.enablePlugin(p);
                if (p.isEnabled()) enabledOrder.add(p);
            }
        }
        for (Plugin p : waiting) {
            p.getLogger().severe("Could not enable " + p.getName() + ": missing or disabled dependency among "
                    + p.getPluginMeta().getPluginDependencies());
        }
    }

    // ---- ticks ----

    /** Runs one tick on the calling thread, which becomes the primary thread. */
    public void tick() {
        primary = Thread.currentThread();
        long start = System.nanoTime();
        int tick = currentTick.incrementAndGet();
        scheduler.tick(tick);
        long end = System.nanoTime();
        synchronized (tickStarts) {
            tickStarts.addLast(start);
            while (start - tickStarts.peekFirst() > 900_000_000_000L) tickStarts.removeFirst();
            tickDurations.addLast(end - start);
            if (tickDurations.size() > 100) tickDurations.removeFirst();
        }
    }

    /** Runs n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    @Override
    public int getCurrentTick() {
        return currentTick.get();
    }

    @Override
    public double[] getTPS() {
        long now = System.nanoTime();
        synchronized (tickStarts) {
            return new double[] {tps(now, 60), tps(now, 300), tps(now, 900)};
        }
    }

    /** Ticks per second over the last {@code seconds} (or since the first tick), at most 20. */
    private double tps(long now, int seconds) {
        if (tickStarts.isEmpty()) return 20.0;
        long from = Math.max(now - seconds * 1_000_000_000L, tickStarts.peekFirst());
        int count = 0;
        for (long t : tickStarts) if (t >= from) count++;
        double elapsed = (now - from) / 1e9;
        // A fresh server has no stretch of time to measure yet.
        if (elapsed <= 0) return 20.0;
        return Math.min(20.0, count / Math.max(elapsed, 0.05));
    }

    @Override
    public double getAverageTickTime() {
        synchronized (tickStarts) {
            if (tickDurations.isEmpty()) return 0;
            long sum = 0;
            for (long d : tickDurations) sum += d;
            return sum / 1e6 / tickDurations.size();
        }
    }

    // ---- console ----

    /** Handles one console line exactly as if it was typed into the running server. */
    public void console(String line) {
        String l = line.stripLeading();
        if (l.isBlank()) return;
        if (l.startsWith("@")) {
            playerLine(l);
            return;
        }
        ServerCommandEvent ev = new ServerCommandEvent(console, l.strip());
        pluginManager.callEvent(ev);
        if (ev.isCancelled()) return;
        String cmd = ev.getCommand();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (cmd.strip().equalsIgnoreCase("stop")) {
            stop();
            return;
        }
        if (!dispatchCommand(console, cmd)) unknownCommand(console, cmd);
    }

    private static void unknownCommand(CommandSender sender, String line) {
        String label = line.split(" ", 2)[0];
        sender.sendMessage(Component.text("Unknown command \"" + label + "\".", NamedTextColor.RED));
    }

    private void playerLine(String line) {
        String[] w = line.substring(1).split(" ", 3);
        String verb = w[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "join" -> {
                    if (w.length >= 2) join(w[1].strip());
                    else print(PLAYER_USAGE);
                }
                case "quit" -> {
                    if (w.length >= 2) quit(w[1].strip());
                    else print(PLAYER_USAGE);
                }
                case "op" -> {
                    if (w.length >= 2) op(w[1].strip());
                    else print(PLAYER_USAGE);
                }
                case "chat" -> {
                    if (w.length == 3) chat(w[1], w[2]);
                    else print(PLAYER_USAGE);
                }
                case "as" -> {
                    if (w.length == 3) runAs(w[1], w[2]);
                    else print(PLAYER_USAGE);
                }
                case "click" -> {
                    if (w.length == 3) click(w[1], Integer.parseInt(w[2].strip()));
                    else print(PLAYER_USAGE);
                }
                case "tab" -> {
                    // Everything after "@tab ", trailing spaces included: "@tab vextent " completes an empty word.
                    String rest = line.length() > 5 ? line.substring(5) : "";
                    List<String> options = tabComplete(console, rest);
                    print("[tab] " + (options == null ? "(no such command)" : String.join(", ", options)));
                }
                default -> print(PLAYER_USAGE);
            }
        } catch (NumberFormatException e) {
            print(PLAYER_USAGE);
        }
    }

    /** Completions the sender is offered for the last word of a command line (a leading slash is allowed). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String l = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        try {
            return commandMap.tabComplete(sender, l);
        } catch (CommandException e) {
            print("[StandIn] ERROR: " + e.getMessage() + ": " + e.getCause());
            return List.of();
        }
    }

    // ---- players ----

    /** A player who has been seen or opped (online or not), or null. */
    public StandInPlayer player(String name) {
        synchronized (knownByName) {
            return knownByName.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private StandInPlayer known(String name) {
        StandInPlayer p = player(name);
        if (p != null) return p;
        p = new StandInPlayer(name, playerId(name), defaultWorld.getSpawnLocation().clone());
        StandInPlayer kicked = p;
        p.onKick(reason -> left(kicked, PlayerQuitEvent.QuitReason.KICKED));
        synchronized (knownByName) {
            knownByName.put(name.toLowerCase(Locale.ROOT), p);
            knownById.put(p.getUniqueId(), p);
        }
        if (stranger(p.getUniqueId()).getName() == null) remember(p);
        return p;
    }

    /** Players seen on earlier starts, as "uuid name" lines: a server's user cache. */
    private Path userCache() {
        return root.resolve("usercache.txt");
    }

    private void remember(StandInPlayer p) {
        try {
            Files.writeString(userCache(), p.getUniqueId() + " " + p.getName() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            print("[StandIn] ERROR: cannot write usercache.txt: " + e.getMessage());
        }
    }

    /** A player not seen on this start: known by name if seen on an earlier one. */
    private StandInOfflinePlayer stranger(UUID id) {
        try {
            if (Files.exists(userCache())) {
                for (String l : Files.readAllLines(userCache(), StandardCharsets.UTF_8)) {
                    if (l.startsWith(id + " ")) return new StandInOfflinePlayer(id, l.substring(37), true, false);
                }
            }
        } catch (IOException e) {
            print("[StandIn] ERROR: cannot read usercache.txt: " + e.getMessage());
        }
        return new StandInOfflinePlayer(id);
    }

    private StandInPlayer onlinePlayer(String name) {
        for (StandInPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        print(name + " is not online.");
        return null;
    }

    /**
     * A player joins: AsyncPlayerPreLoginEvent off the main thread (a refused login prints the
     * kick message and returns null), then the player is online in its world, PlayerJoinEvent
     * fires and its join message goes to everyone.
     */
    public StandInPlayer join(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                print(name + " is already online.");
                return p;
            }
        }
        StandInPlayer seen = player(name);
        UUID id = seen != null ? seen.getUniqueId() : playerId(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), id);
        offMainThread(() -> pluginManager.callEvent(pre));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            Component why = pre.kickMessage();
            print("[kick " + name + "] " + (why == null ? pre.getLoginResult().name() : plain(why)));
            return null;
        }
        StandInPlayer p = known(name);
        p.setOnline(true);
        online.add(p);
        if (p.getWorld() instanceof StandInWorld w) w.addEntity(p);
        PlayerJoinEvent ev = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(ev);
        if (ev.joinMessage() != null) broadcast(ev.joinMessage());
        return p;
    }

    /** A player leaves: PlayerQuitEvent, then the player goes offline and the quit message goes to the others. */
    public void quit(String name) {
        StandInPlayer p = onlinePlayer(name);
        if (p != null) left(p, PlayerQuitEvent.QuitReason.DISCONNECTED);
    }

    /** Ends a session (also after a kick): PlayerQuitEvent, offline, quit message to the others. */
    private void left(StandInPlayer p, PlayerQuitEvent.QuitReason reason) {
        if (!online.contains(p)) return;
        PlayerQuitEvent ev = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW), reason);
        pluginManager.callEvent(ev);
        online.remove(p);
        if (p.getWorld() instanceof StandInWorld w) w.removeEntity(p);
        p.setOnline(false);
        if (ev.quitMessage() != null) broadcast(ev.quitMessage());
    }

    /** A player chats: AsyncChatEvent off the main thread; unless cancelled, {@code <name> text} goes to everyone. */
    public void chat(String name, String text) {
        StandInPlayer p = onlinePlayer(name);
        if (p == null) return;
        AsyncChatEvent ev = new AsyncChatEvent(true, p, Component.text(text));
        offMainThread(() -> pluginManager.callEvent(ev));
        if (ev.isCancelled()) return;
        broadcast(Component.text("<" + p.getName() + "> ").append(ev.message()));
    }

    /** A player types a command: PlayerCommandPreprocessEvent with "/line", then dispatch unless cancelled. */
    public void runAs(String name, String commandLine) {
        StandInPlayer p = onlinePlayer(name);
        if (p == null) return;
        String l = commandLine.strip();
        PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, l.startsWith("/") ? l : "/" + l);
        pluginManager.callEvent(ev);
        if (ev.isCancelled()) return;
        String cmd = ev.getMessage().startsWith("/") ? ev.getMessage().substring(1) : ev.getMessage();
        print(p.getName() + " issued server command: /" + cmd);
        if (!dispatchCommand(p, cmd)) unknownCommand(p, cmd);
    }

    /** Gives a player (online or not) every permission. */
    public StandInPlayer op(String name) {
        StandInPlayer p = known(name);
        p.setOp(true);
        print("Made " + p.getName() + " a server operator.");
        return p;
    }

    /** A left click on a slot of the inventory the player has open; returns the fired event, or null. */
    public InventoryClickEvent click(String name, int slot) {
        StandInPlayer p = onlinePlayer(name);
        if (p == null) return null;
        Inventory inv = p.openedInventory();
        if (inv == null) {
            print(p.getName() + " has no inventory open.");
            return null;
        }
        Component title = inv instanceof StandInSlots si ? si.title() : Component.empty();
        InventoryClickEvent ev = new InventoryClickEvent(new StandInInventoryView(inv, p, title), slot, ClickType.LEFT);
        pluginManager.callEvent(ev);
        return ev;
    }

    /** Runs the work on a pool thread (as the network threads of a real server do) and waits for it. */
    private void offMainThread(Runnable work) {
        try {
            network.submit(work).get();
        } catch (ExecutionException e) {
            print("[StandIn] ERROR: " + e.getCause());
            e.getCause().printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    // ---- stop and the main loop ----

    /**
     * Stops: the online players quit, the plug-ins are disabled in reverse order, tasks are
     * cancelled. Safe to call twice.
     */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        print("Stopping the server");
        for (StandInPlayer p : online) quit(p.getName());
        List<Plugin> order = new ArrayList<>(enabledOrder);
        for (Plugin p : pluginManager.inOrder()) if (!order.contains(p)) order.add(p);
        for (int i = order.size() - 1; i >= 0; i--) pluginManager.disablePlugin(order.get(i));
        scheduler.shutdown();
        network.shutdownNow();
    }

    /** Whether {@link #stop()} has run. */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * The command tree of a real server is rebuilt here for clients. The stand-in has no client
     * tree: dispatch and completion read the live command map, so there is nothing to rebuild.
     */
    public void syncCommands() {
    }

    /**
     * Runs the server until {@code stop}: 20 ticks a second on the calling thread, and console
     * lines read from stdin by another thread are handled on this one between ticks.
     */
    public void run() {
        primary = Thread.currentThread();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) pendingLines.add(line);
            } catch (IOException e) {
                print("[StandIn] Console input closed: " + e.getMessage());
            }
        }, "StandIn Console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!stopped) {
            if (stopRequested) {
                stop();
                break;
            }
            tick();
            String line;
            while (!stopped && (line = pendingLines.poll()) != null) {
                try {
                    console(line);
                } catch (Throwable t) {
                    print("[StandIn] ERROR: the line \"" + line + "\" failed: " + t);
                    t.printStackTrace();
                }
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            // After a long stall the loop starts counting again instead of rushing through missed ticks.
            if (wait < -1_000_000_000L) next = System.nanoTime();
            else if (wait > 0) sleep(wait);
        }
    }

    private static void sleep(long nanos) {
        try {
            Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** {@code java -jar standin-server.jar <server folder> [plugin.jar ...]} */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java -jar standin-server.jar <server folder> [plugin.jar ...]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Path.of(args[0])).install();
        server.print("Starting " + NAME + " " + IMPLEMENTATION_VERSION + " (Minecraft API " + MINECRAFT_VERSION + ") in " + Path.of(args[0]).toAbsolutePath());
        for (int i = 1; i < args.length; i++) {
            try {
                server.loadPlugin(Path.of(args[i]));
            } catch (IOException | RuntimeException e) {
                server.print("[StandIn] ERROR: Could not load " + args[i] + ": " + e);
            }
        }
        server.enablePlugins();
        Thread mainThread = Thread.currentThread();
        boolean[] hook = new boolean[1];
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Ctrl-C or a kill: let the main thread disable the plug-ins, then end.
            hook[0] = true;
            server.stopRequested = true;
            try {
                mainThread.join(10_000);
            } catch (InterruptedException ignored) {
                // the JVM is going down anyway
            }
        }, "StandIn Shutdown"));
        server.print("Done. Type a command, a player line (" + PLAYER_USAGE.substring(PLAYER_USAGE.indexOf(':') + 2) + ") or stop.");
        server.run();
        if (!hook[0]) System.exit(0);
    }

    // ---- Server ----

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public StandInScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        synchronized (knownByName) {
            StandInPlayer p = knownById.get(id);
            if (p != null) return p;
            return strangers.computeIfAbsent(id, this::stranger);
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return player(name);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (World w : worlds) {
            for (Entity e : w.getEntities()) if (e.getUniqueId().equals(uuid)) return e;
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (World w : worlds) if (w.getUID().equals(uid)) return w;
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public int broadcast(Component message) {
        return broadcast(message, null);
    }

    @Override
    public int broadcast(Component message, String permission) {
        int n = 0;
        for (StandInPlayer p : online) {
            if (permission == null || p.hasPermission(permission)) {
                p.sendMessage(message);
                n++;
            }
        }
        if (permission == null || console.hasPermission(permission)) {
            console.sendMessage(message);
            n++;
        }
        return n;
    }

    /** Runs a command line (without the slash); false when no command has that label. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            return commandMap.dispatch(sender, commandLine);
        } catch (CommandException e) {
            StringBuilder why = new StringBuilder("[StandIn] ERROR: " + e.getMessage());
            for (Throwable c = e.getCause(); c != null; c = c.getCause()) why.append("\n  caused by ").append(c);
            print(why.toString());
            if (e.getCause() != null) e.getCause().printStackTrace();
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command.", NamedTextColor.RED));
            return true;
        }
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    /** One of the few vanilla advancements the stand-in holds, or null for any other key. */
    @Override
    public Advancement getAdvancement(NamespacedKey key) {
        return advancements.get(key);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public String getVersion() {
        return IMPLEMENTATION_VERSION + " (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }
}
