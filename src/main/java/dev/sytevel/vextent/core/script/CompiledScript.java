/*
 * Holds everything compiled from one script file: identity and source hash, declarations, trigger
 * lists, functions, call sites and diagnostics. It also serves as the engine's Origin record. The
 * Origin methods return this object's own fields, so the Stats and task counter handed out are the
 * live instances the script keeps. hasErrors, triggerCount and triggers derive their answers from
 * the lists at the moment they are called.
 */
package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.error.Diagnostic;
import dev.sytevel.vextent.core.func.CallExpr;
import dev.sytevel.vextent.core.func.Fn;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Origin;
import dev.sytevel.vextent.core.run.Stats;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A compiled script file: its metadata, its triggers, and its origin record for the engine.
 */
public final class CompiledScript implements Origin {

  @Override
  public String scriptName() {
    return name;
  }

  @Override
  public String label() {
    return "script";
  }

  @Override
  public Stats stats() {
    return stats;
  }

  @Override
  public AtomicInteger tasks() {
    // Returns the shared counter itself, not a snapshot, so increments by callers show up here.
    return tasks;
  }

  @Override
  public boolean isActive() {
    return active;
  }


  public final Engine engine;
  /** The script's name. */
  public final String name;
  public final String file;
  public final Path path;
  /** Hash of the source the script was compiled from. */
  public final String hash;
  /** True for Skript files. */
  public final boolean skript;

  /** Declared namespace. */
  public String namespace = "";
  public final Map<String, String> imports = new LinkedHashMap<>();
  public final Map<String, String> meta = new LinkedHashMap<>();
  /** The config block as a map. */
  public final Map<String, Object> config = new LinkedHashMap<>();

  public final List<EventTrigger> events = new ArrayList<>();
  public final List<CommandSpec> commands = new ArrayList<>();
  public final List<TimerTrigger> timers = new ArrayList<>();
  public final List<WebhookSpec> webhooks = new ArrayList<>();
  public final Map<String, String> declaredVars = new LinkedHashMap<>();
  public final List<LifecycleTrigger> loads = new ArrayList<>();
  public final List<LifecycleTrigger> unloads = new ArrayList<>();
  public final List<Fn> functions = new ArrayList<>();
  /** A database declared in this script. */
  public record DbDecl(String name, Map<String, String> options, int line) {}

  public final List<DbDecl> databases = new ArrayList<>();

  public final List<CallExpr> calls = new ArrayList<>();

  public final List<Diagnostic> diagnostics = new ArrayList<>();
  public final Stats stats = new Stats();
  public final AtomicInteger tasks = new AtomicInteger();
  public volatile long loadedAt;
  /**
   * Volatile so a change to the active flag made on one thread is seen by isActive calls on
   * another.
   */
  public volatile boolean active;

  public CompiledScript(
      Engine engine, String name, String file, Path path, String hash, boolean skript) {
    this.engine = engine;
    this.name = name;
    this.file = file;
    this.path = path;
    this.hash = hash;
    this.skript = skript;
  }

  public boolean hasErrors() {
    // Stops at the first error diagnostic; an empty list or only non-error diagnostics gives
    // false.
    for (Diagnostic d : diagnostics) {
      if (d.isError()) {
        return true;
      }
    }
    return false;
  }

  public int triggerCount() {
    // Counts only top-level entries: subcommands, lifecycle blocks and functions are not included,
    // and webhooks are counted here although triggers() leaves them out.
    return events.size() + commands.size() + timers.size() + webhooks.size();
  }

  /** Events, commands with their subcommands, and timers. */
  public List<Trigger> triggers() {
    // A fresh list each call, ordered events, commands, timers, then each command's direct
    // subcommands; deeper nested subcommands are not walked.
    List<Trigger> all = new ArrayList<>();
    all.addAll(events);
    all.addAll(commands);
    all.addAll(timers);
    for (CommandSpec c : commands) {
      all.addAll(c.subs);
    }
    return all;
  }
}
