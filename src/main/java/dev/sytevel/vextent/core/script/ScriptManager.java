package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.error.Diagnostic;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.func.CallExpr;
import dev.sytevel.vextent.core.func.Fn;
import dev.sytevel.vextent.core.parse.ScriptParser;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Platform;
import dev.sytevel.vextent.core.run.Task;
import dev.sytevel.vextent.core.skript.SkriptTranslator;
import dev.sytevel.vextent.core.storage.Backend;
import dev.sytevel.vextent.core.storage.BackendFactory;
import dev.sytevel.vextent.core.storage.JdbcBackend;
import dev.sytevel.vextent.core.syntax.Suggest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The script manager. It scans the scripts folder, parses and validates
 * every script, keeps them loaded and manages custom databases.
 *
 * <ul>
 *   <li><b>Keeps the old version running when a reload fails.</b> A broken
 *       script does not take its working version down with it.</li>
 *   <li><b>Rebinds cleanly.</b> Every event the editions bind is unbound again
 *       before the script is replaced, so a reload never doubles a handler.</li>
 *   <li><b>Remembers failed files.</b> A new script that does not parse is not
 *       parsed again on every non-forced load, only after it changes.</li>
 * </ul>
 * <p>
 * Each edition installs the {@link Binder}, calls {@link #loadAll()} on enable
 * and then {@link #start()}. The maintenance scheduling itself is
 * platform-neutral; writing to disk runs asynchronously ({@code flushAll()}).
 */
public final class ScriptManager {

	private final Engine engine;
	/**
	 * Normalised absolute path, so that relativize() in nameOf() gives clean relative names for
	 * the files that scan() finds.
	 */
	private final Path dir;

	/** Prefix used for script file names in error messages. */
	private final String displayRoot;

	public enum Status { LOADED, UNCHANGED, FAILED, REMOVED }

	public record Result(String name, Status status, int errors, int warnings) {}

	/**
	 * A database: name, owning script, options, backend (may be null), the
	 * variable roots that go to it, and whether it is the default database.
	 */
	private record DbHandle(String name, String owner, Map<String, String> opts,
			Backend backend, Set<String> roots, boolean asDefault) {}

	/**
	 * All per-script maps are keyed by the lowercase script name that nameOf() gives, e.g.
	 * "shops/market".
	 */
	private final Map<String, CompiledScript> scripts = new ConcurrentHashMap<>();
	private final Map<String, Path> files = new ConcurrentHashMap<>();
	private final Map<String, List<Runnable>> unbinders = new ConcurrentHashMap<>();
	private final Map<String, DbHandle> dbs = new ConcurrentHashMap<>();

	/** Errors of scripts whose last load attempt failed. */
	private final Map<String, List<Diagnostic>> failures = new ConcurrentHashMap<>();

	/** Hash of the last version that failed, so broken files are not parsed again on every load. */
	private final Map<String, String> failedHashes = new ConcurrentHashMap<>();

	private final List<Task> background = new ArrayList<>();
	/**
	 * A value of -1 means tickClock has not run yet. The first tick only records the minute.
	 */
	private long lastMinute = -1;

	public ScriptManager(Engine engine, Path scriptsDir, String displayRoot) {
		this.engine = engine;
		this.dir = scriptsDir.toAbsolutePath().normalize();
		this.displayRoot = displayRoot;
	}

	public Path directory() { return dir; }

	public Collection<CompiledScript> scripts() {
		// A sorted snapshot copy. Later loads or unloads do not change a list that was already
		// returned.
		List<CompiledScript> l = new ArrayList<>(scripts.values());
		l.sort(Comparator.comparing(c -> c.name));
		return l;
	}

	public CompiledScript get(String name) { return scripts.get(name.toLowerCase(Locale.ROOT)); }

	/** Errors of scripts whose current version is broken. */
	public Map<String, List<Diagnostic>> failures() { return new TreeMap<>(failures); }

	public Collection<String> databaseNames() { return new TreeSet<>(dbs.keySet()); }

	// ---------------------------------------------------------------- lifecycle

	/** Start background maintenance on this node: periodic flush (async) and the clock for cron/daily timers. */
	public void start() {
		// The save interval is at least 20 ticks, even if the settings ask for less.
		long save = Math.max(20, engine.settings.saveIntervalTicks);
		background.add(engine.platform.runTimer(save, save, true, engine.vars::flushAll));
		// Runs every 20 ticks on the main thread. tickClock itself makes sure each minute is
		// handled only once.
		background.add(engine.platform.runTimer(20, 20, false, this::tickClock));
	}

	/** Stop maintenance and unload all scripts. */
	public void stop() {
		for (Task t : background) t.cancel();
		background.clear();
		// Iterates over a copy, because unload() removes entries from scripts.
		for (String n : new ArrayList<>(scripts.keySet())) unload(n);
		// Flushes before detaching, so pending writes still reach the backends that are about to
		// go.
		engine.vars.flushAll();
		for (DbHandle h : dbs.values()) engine.vars.detach(h.backend);
		dbs.clear();
		engine.databases.clear();
	}

	// ---------------------------------------------------------------- scanning

	/** Scan recursively, so scripts can live in subfolders. Files starting with '-' are ignored. */
	private static boolean isScript(Path p, boolean skript) {
		String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
		// Checked on the lowercased file name only, so a '-' prefix on a parent folder does not
		// hide the files inside it.
		if (n.startsWith("-")) return false;
		return n.endsWith(".vxt") || (skript && n.endsWith(".sk"));
	}

	/** Name is the relative path without extension, e.g. "shops/market". */
	private String nameOf(Path p) {
		// Backslashes become '/' and the name is lowercased, so "Shops\Market.vxt" and
		// "shops/market.vxt" give the same name, "shops/market".
		String rel = dir.relativize(p).toString().replace('\\', '/');
		int dot = rel.lastIndexOf('.');
		return (dot > 0 ? rel.substring(0, dot) : rel).toLowerCase(Locale.ROOT);
	}

	private List<Path> scan() {
		List<Path> out = new ArrayList<>();
		if (!Files.isDirectory(dir)) return out;
		try (Stream<Path> s = Files.walk(dir)) {
			// Sorted, so the load order and the order of results are the same on every run.
			s.filter(Files::isRegularFile)
					.filter(p -> isScript(p, engine.settings.skriptCompat))
					.sorted()
					.forEach(out::add);
		} catch (IOException e) {
			engine.platform.log(Platform.Level.ERROR, "[Vextent] Could not read the scripts folder: " + e.getMessage());
		}
		return out;
	}

	// ---------------------------------------------------------------- loading

	/** Load all scripts. Files that have not changed stay active. */
	public List<Result> loadAll() {
		try {
			// A failure here is ignored. scan() then finds no directory and returns an empty list.
			Files.createDirectories(dir);
		} catch (IOException ignored) {}
		List<Result> out = new ArrayList<>();
		for (Path p : scan()) out.add(load(p, false));
		// Runs after every file is loaded, because a call may point to a function from a script
		// loaded later.
		validateAll();
		return out;
	}

	/** Reload all changed scripts and unload those whose file is gone. */
	public List<Result> reloadAll() {
		List<Result> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Path p : scan()) {
			// seen holds the names of files present on disk. Anything loaded but not seen has lost
			// its file.
			seen.add(nameOf(p));
			out.add(load(p, false));
		}
		// Scripts whose file has disappeared are unloaded.
		for (String n : new ArrayList<>(scripts.keySet())) {
			if (!seen.contains(n)) {
				unload(n);
				files.remove(n);
				out.add(new Result(n, Status.REMOVED, 0, 0));
			}
		}
		// Drops recorded errors for files that no longer exist.
		failures.keySet().removeIf(key -> !seen.contains(key));
		validateAll();
		return out;
	}

	/** Reload a single script. Accepts either "shops/market" or the file name. */
	public Result reload(String name) {
		// Strips only a .vxt or .sk extension: "Shops/Market.sk" becomes "shops/market". Other
		// dots are kept.
		String key = name.toLowerCase(Locale.ROOT).replace('\\', '/');
		int dot = key.lastIndexOf('.');
		if (dot > 0 && (key.endsWith(".vxt") || key.endsWith(".sk"))) {
			key = key.substring(0, dot);
		}
		Path p = files.get(key);
		if (p == null) {
			// New file, or the user entered the name loosely.
			for (Path c : scan()) { if (nameOf(c).equals(key)) { p = c; break; } }
		}
		if (p != null && Files.exists(p)) {
			Result r = load(p, true);
			validateAll();
			return r;
		}
		if (scripts.containsKey(key)) {
			unload(key);
			files.remove(key);
			return new Result(key, Status.REMOVED, 0, 0);
		}
		// null means there is no such file and no loaded script with that name.
		return null;
	}

	/** Parse lines directly without loading them. */
	public CompiledScript parseOnly(String name, List<String> lines, boolean skript) {
		// Has no path and an empty hash, and is never put into scripts, so nothing is bound.
		return parse(name, displayRoot + "/" + name + (skript ? ".sk" : ".vxt"), null, lines, "", skript);
	}

	/**
	 * Parse a script, translating Skript scripts to Vextent first if needed.
	 * The lines that are parsed are registered as the source for diagnostics.
	 */
	private CompiledScript parse(String name, String display, Path path, List<String> lines,
			String hash, boolean skript) {
		// Translates before registering the source, so diagnostics refer to the translated lines.
		if (skript) lines = SkriptTranslator.translate(lines, display).lines();
		engine.setSource(display, lines);
		return ScriptParser.parse(engine, name, display, path, lines, hash, skript);
	}

	private static String sha(byte[] b) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
			StringBuilder sb = new StringBuilder();
			for (byte x : d) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			// If SHA-256 is unavailable, falls back to a short hex of Arrays.hashCode, in a
			// different format from the digest.
			return Integer.toHexString(Arrays.hashCode(b));
		}
	}

	private Result load(Path p, boolean force) {
		String name = nameOf(p);
		// Records the path even when reading fails, so reload(name) can find the file again.
		files.put(name, p);
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(p);
		} catch (IOException e) {
			engine.platform.log(Platform.Level.ERROR, "[Vextent] Could not read " + p.getFileName() + ": " + e.getMessage());
			return new Result(name, Status.FAILED, 1, 0);
		}
		String hash = sha(bytes);
		CompiledScript old = scripts.get(name);

		if (!force) {
			// force skips both shortcuts: an unchanged or known-broken file is parsed again.
			// A file put back to the running version drops the errors of the broken edit in between.
			if (old != null && old.hash.equals(hash)) { failures.remove(name); failedHashes.remove(name); return new Result(name, Status.UNCHANGED, 0, 0); }
			// A **new** script that has already failed once is not parsed
			// again until it changes.
			if (old == null && hash.equals(failedHashes.get(name)))
				return new Result(name, Status.FAILED, failures.getOrDefault(name, List.of()).size(), 0);
		}

		// The limit -1 keeps trailing empty lines, and \r?\n also splits CRLF files, so line
		// numbers match the file.
		List<String> lines = Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\r?\n", -1));
		boolean skript = p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sk");
		String display = displayRoot + "/" + dir.relativize(p).toString().replace('\\', '/');
		CompiledScript cs = parse(name, display, p, lines, hash, skript);

		int errors = 0, warnings = 0;
		for (Diagnostic d : cs.diagnostics) { if (d.isError()) errors++; else warnings++; }
		for (Diagnostic d : cs.diagnostics) {
			engine.platform.log(d.isError() ? Platform.Level.ERROR : Platform.Level.WARN, engine.format(d, null));
		}

		if (cs.hasErrors()) {
			// Copies the list, because validateAll() later appends to cs.diagnostics.
			failures.put(name, new ArrayList<>(cs.diagnostics));
			failedHashes.put(name, hash);
			if (old != null)
				engine.platform.log(Platform.Level.WARN, "[Vextent] " + name + " has errors. The previously loaded version stays active.");
			else
				engine.platform.log(Platform.Level.WARN, "[Vextent] " + name + " was not loaded because of " + errors + " error" + (errors == 1 ? "" : "s") + ".");
			return new Result(name, Status.FAILED, errors, warnings);
		}

		// Before anything changes: set up the databases. If that fails, the old version stays active.
		List<DbHandle> newDbs;
		try {
			newDbs = prepareDbs(cs);
		} catch (VextentException e) {
			engine.platform.log(Platform.Level.ERROR, engine.format(Diagnostic.of(e), null));
			failures.put(name, List.of(Diagnostic.of(e)));
			failedHashes.put(name, hash);
			return new Result(name, Status.FAILED, 1, warnings);
		}

		failures.remove(name);
		failedHashes.remove(name);
		// The old version is fully unbound before the new one binds, so no handler is registered
		// twice.
		if (old != null) deactivate(old);
		// Databases the new version no longer declares go with the old version.
		for (DbHandle h : new ArrayList<>(dbs.values())) {
			if (h.owner.equals(name) && !newDbs.contains(h)) { dropDb(h); dbs.remove(h.name.toLowerCase(Locale.ROOT)); }
		}
		activate(cs, newDbs);
		return new Result(name, Status.LOADED, 0, warnings);
	}

	// ---------------------------------------------------------------- databases

	/** Create (or reuse) the backends for a script's database declarations. */
	private List<DbHandle> prepareDbs(CompiledScript cs) {
		List<DbHandle> out = new ArrayList<>();
		for (CompiledScript.DbDecl d : cs.databases) {
			String key = d.name().toLowerCase(Locale.ROOT);
			Pos pos = new Pos(cs.file, d.line(), 0);
			DbHandle other = dbs.get(key);
			// Names are compared in lowercase, so "Bank" and "bank" clash across scripts.
			if (other != null && !other.owner.equals(cs.name))
				throw new VextentException(ErrorCategory.STORAGE,
						"Database '" + d.name() + "' is already declared by script '" + other.owner + "'", pos,
						"Database names are global. Use a different name or remove one declaration.", null);
			// Returns the same handle object. activate() sees cur == h and leaves the backend
			// attached.
			if (other != null && other.opts.equals(d.options())) {
				// Same configuration: reuse it, so a reload does not tear down variables.
				out.add(other);
				continue;
			}
			out.add(create(cs, d, pos));
		}
		return out;
	}

	private DbHandle create(CompiledScript cs, CompiledScript.DbDecl d, Pos pos) {
		Map<String, String> o = d.options();
		String type = o.get("type").toLowerCase(Locale.ROOT);
		String name = d.name();
		Set<String> roots = new LinkedHashSet<>();
		String vars = o.get("variables");
		// Example: "Coins, ,Bank " gives the roots {coins, bank}. Blank parts are skipped.
		if (vars != null) for (String r : vars.split(",")) if (!r.isBlank()) roots.add(r.strip().toLowerCase(Locale.ROOT));
		boolean asDefault = "true".equalsIgnoreCase(o.get("default"));

		Backend b = BackendFactory.create(name, type, o, engine.platform.dataFolder().resolve("data"), pos);
		// A database that stores variables needs to say what it stores.
		if (b != null && !(b instanceof JdbcBackend) && roots.isEmpty() && !asDefault)
			throw new VextentException(ErrorCategory.STORAGE,
					"Database '" + name + "' stores variables but does not say which ones", pos,
					"Add 'variables: root1, root2' (variable roots to store here) or 'default: true'.", null);
		return new DbHandle(name, cs.name, new LinkedHashMap<>(o), b, roots, asDefault);
	}

	// ---------------------------------------------------------------- activation

	private void activate(CompiledScript cs, List<DbHandle> newDbs) {
		// Databases first, so commands bound below can use their variables.
		for (DbHandle h : newDbs) {
			DbHandle cur = dbs.get(h.name.toLowerCase(Locale.ROOT));
			// A reused handle is left as it is. Dropping it would detach the backend and its
			// variables.
			if (cur == h) continue;
			// Same name with changed options: the previous backend is detached before the new one
			// is put in its place.
			if (cur != null) dropDb(cur);
			dbs.put(h.name.toLowerCase(Locale.ROOT), h);
			if (h.backend == null) continue;
			if (h.backend instanceof JdbcBackend j) engine.databases.put(h.name.toLowerCase(Locale.ROOT), j);
			// A JDBC database without roots and without default is not attached to variables.
			if (h.roots.isEmpty() && !h.asDefault) continue;   // explicitly defined JDBC database
			engine.vars.attach(h.backend, h.roots, h.asDefault);
		}

		// Then functions.
		for (Fn f : cs.functions) engine.functions.register(f);
		// The script is put into scripts before binding, so hasScriptNamespace and get() see it
		// during load triggers.
		scripts.put(cs.name, cs);
		cs.loadedAt = System.currentTimeMillis();
		cs.active = true;

		// Then events, with the unbinder. A trigger that fails to bind is
		// logged and ignored, so one bad event does not stop the whole reload.
		List<Runnable> un = new ArrayList<>();
		// The list is stored before binding, so deactivate() finds every unbinder that is added
		// below.
		unbinders.put(cs.name, un);
		Binder b = engine.binder;
		if (b != null) {
			for (EventTrigger t : cs.events) un.add(guard(cs, () -> b.bindEvent(t)));
			for (CommandSpec c : cs.commands) un.add(guard(cs, () -> b.bindCommand(c)));
		} else if (!cs.events.isEmpty() || !cs.commands.isEmpty()) {
			engine.platform.log(Platform.Level.WARN, "[Vextent] " + cs.name + ": no event binder is installed, its events and commands will not fire.");
		}

		// Then webhooks. A path can only belong to one script.
		for (WebhookSpec w : cs.webhooks) {
			// putIfAbsent keeps the first script's spec. The remover below uses remove(key, w), so
			// it only removes this spec.
			WebhookSpec prev = engine.webhooks.putIfAbsent(w.key(), w);
			if (prev != null && prev.script != cs) {
				engine.platform.log(Platform.Level.WARN, "[Vextent] " + cs.name + ": webhook " + w.path
						+ " is already used by script " + prev.script.name + "; this one is ignored.");
				continue;
			}
			un.add(() -> engine.webhooks.remove(w.key(), w));
		}

		// Timers, and the load trigger.
		for (TimerTrigger t : cs.timers) {
			// Only EVERY timers get a task. CRON and DAILY are checked by tickClock once a minute.
			if (t.kind == TimerTrigger.Kind.EVERY) scheduleTimer(cs, t);
		}
		// Load triggers fire last, after databases, functions, events, webhooks and timers are all
		// in place.
		for (LifecycleTrigger t : cs.loads) t.fire();
	}

	private Runnable guard(CompiledScript cs, Supplier<Runnable> bind) {
		try {
			Runnable r = bind.get();
			// A null unbinder becomes a no-op, so deactivate() can run every entry without null
			// checks.
			return r == null ? () -> {} : r;
		} catch (RuntimeException e) {
			engine.platform.log(Platform.Level.ERROR, "[Vextent] " + cs.name + ": failed to register a trigger: " + e.getMessage());
			return () -> {};
		}
	}

	/** Schedule an every-trigger as a normal Vextent task, so stop and the limits apply to it. */
	private void scheduleTimer(CompiledScript cs, TimerTrigger t) {
		// Increment first, then check, to reserve a slot. The reservation is undone when the limit
		// is exceeded.
		if (cs.tasks.incrementAndGet() > engine.settings.maxTasksPerScript) {
			cs.tasks.decrementAndGet();
			engine.platform.log(Platform.Level.WARN, "[Vextent] " + cs.name + ": too many tasks, timer at line " + t.line + " not started.");
			return;
		}
		boolean async = t.async && engine.settings.asyncEnabled;
		// The period is at least 1 tick, even if periodTicks is 0 or negative.
		long period = Math.max(1, t.periodTicks);
		Task h = engine.platform.runTimer(period, period, async, () -> {
			// A timer that keeps firing after its script was unloaded does nothing more.
			if (cs.active) t.run();
		});
		// Registered under the script name, so cancelScript in deactivate() stops this timer.
		engine.tasks.register(null, cs.name, h, cs.tasks);
	}

	private void tickClock() {
		// Whole minutes since the epoch. For example, 120_000 ms gives minute 2.
		long minute = System.currentTimeMillis() / 60_000L;
		if (minute == lastMinute) return;
		boolean first = (lastMinute < 0);
		lastMinute = minute;
		// If a tick comes more than a minute late, the skipped minutes are never fired. Only the
		// current minute is checked.
		if (first) return; // do not fire minutes that already passed at startup
		// System default zone: DAILY hour and minute are in local time.
		ZonedDateTime now = ZonedDateTime.now();
		for (CompiledScript cs : scripts.values()) {
			if (!cs.active) continue;
			for (TimerTrigger t : cs.timers) {
				boolean hit = switch (t.kind) {
					case CRON -> t.cron.matches(now);
					case DAILY -> now.getHour() == t.hour && now.getMinute() == t.minute;
					default -> false;
				};
				if (!hit) continue;
				// active is checked again when the task runs, because the script may have been
				// unloaded after it was queued.
				if (t.async && engine.settings.asyncEnabled) engine.platform.runAsync(() -> { if (cs.active) t.run(); });
				else engine.platform.runMain(() -> { if (cs.active) t.run(); });
			}
		}
	}

	/** Take down what the old version bound. */
	private void deactivate(CompiledScript cs) {
		// Unload triggers run while the script is still marked active. A failure is logged and the
		// others still run.
		for (LifecycleTrigger t : cs.unloads) {
			try { t.fire(); } catch (RuntimeException e) {
				engine.platform.log(Platform.Level.WARN, "[Vextent] " + cs.name + ": unload trigger failed: " + e.getMessage());
			}
		}
		// Cleared before unbinding, so queued timers and clock runs of this version do nothing.
		cs.active = false;
		List<Runnable> un = unbinders.remove(cs.name);
		// Each unbinder runs on its own, so one that throws does not leave the rest bound.
		if (un != null) for (Runnable r : un) { try { r.run(); } catch (RuntimeException ignored) {} }
		engine.tasks.cancelScript(cs.name); // timers belong to the old version
		// Matches by identity with the old version, so functions that are registered later are not
		// touched.
		engine.functions.unregisterWhere(f -> f.origin == cs);
		scripts.remove(cs.name);
	}

	/** Unload a script fully: events, timers, functions, tasks and the script's databases. */
	public boolean unload(String name) {
		CompiledScript cs = scripts.get(name.toLowerCase(Locale.ROOT));
		if (cs == null) return false;
		deactivate(cs);
		// The script's database goes with it.
		for (DbHandle h : new ArrayList<>(dbs.values())) {
			// Only full unloads drop all the databases. On a reload, load drops the ones no longer
			// declared, and prepareDbs/activate decide what to keep.
			if (h.owner.equals(cs.name)) { dropDb(h); dbs.remove(h.name.toLowerCase(Locale.ROOT)); }
		}
		engine.dropSource(cs.file);
		return true;
	}

	private void dropDb(DbHandle h) {
		// A handle without a backend attached nothing. The caller still removes it from dbs.
		if (h.backend == null) return;
		engine.databases.remove(h.name.toLowerCase(Locale.ROOT));
		engine.vars.detach(h.backend);
	}

	// ---------------------------------------------------------------- validation

	/**
	 * Check everything that could only be checked after all functions are
	 * registered: calls to functions that do not exist, and imports of a
	 * namespace that has no functions.
	 */
	private void validateAll() {
		for (CompiledScript cs : scripts.values()) {
			for (CallExpr c : cs.calls) {
				if (c.knownTo(engine.functions)) continue;
				Pos p = c.pos != null ? c.pos : new Pos(cs.file, 0, 0);
				Diagnostic d = Diagnostic.warn(ErrorCategory.NAME, p,
						"Function '" + c.name + "' is not defined",
						Suggest.hint(c.name, engine.functions.names()));
				// validateAll() runs after every load, so a warning already recorded is skipped,
				// not added or logged again.
				if (cs.diagnostics.contains(d)) continue;
				cs.diagnostics.add(d);
				engine.platform.log(Platform.Level.WARN, engine.format(d, null));
			}
			for (var im : cs.imports.entrySet()) {
				if (engine.functions.hasNamespace(im.getValue())) continue;
				// A namespace that a loaded script declares is accepted even if none of its
				// functions are registered.
				if (hasScriptNamespace(im.getValue())) continue;
				Diagnostic d = Diagnostic.warn(ErrorCategory.NAME,
						new Pos(cs.file, 0, 0),
						"Imported namespace '" + im.getValue() + "' has no functions",
						"Check the name, or load the script that declares 'namespace " + im.getValue() + "'.");
				if (cs.diagnostics.contains(d)) continue;
				cs.diagnostics.add(d);
				engine.platform.log(Platform.Level.WARN, engine.format(d, null));
			}
		}
	}

	private boolean hasScriptNamespace(String ns) {
		for (CompiledScript c : scripts.values()) {
			if (c.namespace.equalsIgnoreCase(ns)) return true;
		}
		return false;
	}
}
