package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.ast.BlockCursor;
import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Conv;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A command trigger: a declared argument list, permission, cooldown, and body. Also carries the
 * platform-neutral dispatch logic — permission, cooldown, argument parsing, subcommand descent.
 */
public final class CommandSpec extends Trigger {

  /**
   * A platform-neutral command context, so the core dispatch does not depend on a platform.
   */
  public interface Ctx {
    Object sender();

    boolean isPlayer();

    Object player();

    boolean hasPermission(String node);

    void reply(String message);

    /** A stable key for the caller, used to scope cooldowns. */
    String senderKey();
  }

  /**
   * A declared argument.
   *
   * @param plural the value is a list.
   * @param rest the argument grabs all remaining arguments.
   */
  public record Arg(
      String name, Type type, boolean plural, boolean required, Expr def, boolean rest) {}

  /** What kind of sender is allowed to run the command. */
  public enum Exec {
    BOTH,
    PLAYERS,
    CONSOLE
  }

  public String name;
  public List<String> aliases = new ArrayList<>();
  public String permission;
  public String permissionMessage;
  public String usage;
  public String description;
  public Timespan cooldown;
  public String cooldownMessage;
  public Exec exec = Exec.BOTH;
  public Arg[] args = new Arg[0];
  public Stmt[] body;
  public int scopeSize;
  /** Subcommands, matched by their first-token name. */
  public final List<CommandSpec> subs = new ArrayList<>();
  /** Suggestion expressions per argument name, if declared. */
  public final Map<String, Expr> suggestions = new LinkedHashMap<>();
  /**
   * Maps a sender key to the epoch millis at which that sender's cooldown ends.
   */
  private final ConcurrentHashMap<String, Long> cooldowns = new ConcurrentHashMap<>();

  /** Set when this is a subcommand. */
  public CommandSpec parent;

  public CommandSpec(CompiledScript script, String name, int line) {
    super(script, "command /" + name, line);
    this.name = name;
  }

  /** The usage line shown on a bad invocation, derived from the declared arguments. */
  public String usageLine() {
    // An explicit usage replaces the derived line. For example, "kick" with a required "player"
    // and an optional rest "reason" gives "/kick <player> [reason...]". Only the direct parent's
    // name is prefixed.
    if (usage != null) {
      return usage;
    }
    StringBuilder sb = new StringBuilder("/");
    if (parent != null) {
      sb.append(parent.name).append(' ');
    }
    sb.append(name);
    for (Arg a : args) {
      sb.append(a.required() ? " <" : " [")
          .append(a.name())
          .append(a.rest() ? "..." : "")
          .append(a.required() ? ">" : "]");
    }
    return sb.toString();
  }

  /** Executes the command. Returns true (the command was handled, even if it only printed usage). */
  public boolean execute(Ctx ctx, String label, String[] raw) {
    Engine engine = script.engine;
    // Sender kind and permission are checked before subcommand descent, so they also cover the
    // subcommands, and before the cooldown, so a rejected caller never starts one.
    if (exec == Exec.PLAYERS && !ctx.isPlayer()) {
      ctx.reply("&cOnly players can use this command.");
      return true;
    }
    if (exec == Exec.CONSOLE && ctx.isPlayer()) {
      ctx.reply("&cThis command can only be used from the console.");
      return true;
    }
    if (permission != null && !permission.isEmpty() && !ctx.hasPermission(permission)) {
      ctx.reply(permissionMessage != null ? permissionMessage : "&cYou don't have permission to use this command.");
      return true;
    }
    // Subcommand descent on the first token.
    if (!subs.isEmpty() && raw.length > 0) {
      for (CommandSpec s : subs) {
        if (s.name.equalsIgnoreCase(raw[0])
            || s.aliases.stream().anyMatch(a -> a.equalsIgnoreCase(raw[0]))) {
          return s.execute(ctx, label, Arrays.copyOfRange(raw, 1, raw.length));
        }
      }
    }
    if (body == null) {
      // A group with no body of its own prints the subcommand list.
      StringBuilder sb =
          new StringBuilder("&cUsage: /" + (parent != null ? parent.name + " " : "") + name + " <");
      List<String> n = new ArrayList<>();
      for (CommandSpec s : subs) {
        n.add(s.name);
      }
      ctx.reply(sb.append(String.join("|", n)).append(">").toString());
      return true;
    }
    // Holders of the bypass permission are neither checked nor recorded. The cooldown is recorded
    // before arguments are bound, so a usage or conversion error still uses it up.
    if (cooldown != null && cooldown.millis() > 0 && !ctx.hasPermission("vextent.cooldown.bypass")) {
      String key = ctx.senderKey();
      long now = System.currentTimeMillis();
      Long until = cooldowns.get(key);
      if (until != null && until > now) {
        String msg =
            cooldownMessage != null
                ? cooldownMessage
                : "&cYou must wait %remaining% before using this command again.";
        ctx.reply(msg.replace("%remaining%", new Timespan(until - now).toString()));
        return true;
      }
      cooldowns.put(key, now + cooldown.millis());
      // Expired entries are swept only once more than 5000 keys are held. Below that, stale keys
      // stay in the map.
      if (cooldowns.size() > 5000) {
        cooldowns.values().removeIf(v -> v < now);
      }
    }

    // Default expressions evaluate in this frame before f.extra is set, so a default cannot read
    // command values.
    Frame f = new Frame(engine, this, scopeSize);
    // Bind arguments.
    Object[] values = new Object[args.length];
    // Index of the next unconsumed raw token. Each non-rest argument takes exactly one.
    int ri = 0;
    for (int i = 0; i < args.length; i++) {
      Arg a = args[i];
      if (a.rest()) {
        // Grabs everything that is left.
        if (ri >= raw.length) {
          if (a.required()) {
            ctx.reply("&cUsage: " + usageLine());
            return true;
          }
          values[i] = a.def() != null ? a.def().eval(f) : (a.plural() ? new ArrayList<>() : null);
        } else {
          // With raw ["give","a","b"] and ri = 1, this gives "a b". Singular TEXT keeps the joined
          // string. Other types split it on single spaces and convert each word.
          String joined = String.join(" ", Arrays.copyOfRange(raw, ri, raw.length));
          // Marks every token as consumed, so later arguments fall back to their defaults or the
          // usage line.
          ri = raw.length;
          if (a.type() == Types.TEXT && !a.plural()) {
            values[i] = joined;
          } else {
            List<Object> list = new ArrayList<>();
            for (String part : joined.split(" ")) {
              Object converted = Conv.to(a.type(), part);
              // A null conversion is rejected the same way as FAIL.
              if (converted == Conv.FAIL || converted == null) {
                ctx.reply("&c'" + part + "' is not a valid " + a.type().name + ".");
                return true;
              }
              list.add(converted);
            }
            values[i] = list;
          }
        }
      } else {
        if (ri >= raw.length) {
          if (a.required()) {
            ctx.reply("&cUsage: " + usageLine());
            return true;
          }
          values[i] = a.def() != null ? a.def().eval(f) : null;
        } else {
          String part = raw[ri++];
          Object converted = Conv.to(a.type(), part);
          if (converted == Conv.FAIL || converted == null) {
            ctx.reply("&c'" + part + "' is not a valid " + a.type().name + ".");
            return true;
          }
          values[i] = converted;
        }
      }
    }
    // Tokens past the declared arguments are never bound, but raw keeps them all.
    f.extra = new CommandData(ctx, label, raw, values);
    f.push(new BlockCursor(body));
    engine.fire(f);
    return true;
  }

  /** Tab-completion suggestions for the current partial input. */
  public List<String> suggest(Ctx ctx, String[] raw) {
    List<String> out = new ArrayList<>();
    // The last token, lowercased. An empty raw array completes from "".
    String cur = raw.length == 0 ? "" : raw[raw.length - 1].toLowerCase(Locale.ROOT);
    if (permission != null && !permission.isEmpty() && !ctx.hasPermission(permission)) {
      return out;
    }
    if (!subs.isEmpty() && raw.length >= 1) {
      if (raw.length == 1) {
        for (CommandSpec s : subs) {
          if (s.name.toLowerCase(Locale.ROOT).startsWith(cur)
              && (s.permission == null || ctx.hasPermission(s.permission))) {
            out.add(s.name);
          }
        }
      }
      // Also forward into a matching subcommand.
      for (CommandSpec s : subs) {
        // Forwarding matches names only, not aliases, and only once a second token exists.
        if (raw.length > 1 && s.name.equalsIgnoreCase(raw[0])) {
          return s.suggest(ctx, Arrays.copyOfRange(raw, 1, raw.length));
        }
      }
      // A group with no body offers only subcommand names for its first token.
      if (raw.length == 1 && body == null) {
        return out;
      }
    }
    // The argument currently being typed: raw.length - 1 (last token), bound to args[i].
    int idx = raw.length - 1;
    if (idx < 0) {
      idx = 0;
    }
    // With 3 tokens and 2 args, idx is 2 and ai is 1. That is accepted only if the last arg is
    // rest. With no args, ai is -1 and nothing is suggested.
    int ai = Math.min(idx, args.length - 1);
    if (ai < 0 || (idx >= args.length && !args[args.length - 1].rest())) {
      return out;
    }
    Arg a = args[ai];
    // Keys are looked up lowercased, so they must be stored lowercased.
    Expr sug = suggestions.get(a.name().toLowerCase(Locale.ROOT));
    try {
      if (sug != null) {
        Frame f = new Frame(script.engine, this, scopeSize);
        // Here the label is empty and every bound value is null. Only ctx and raw are real.
        f.extra = new CommandData(ctx, "", raw, new Object[args.length]);
        for (Object o : Values.list(sug.eval(f))) {
          String s = Values.toText(o);
          if (s.toLowerCase(Locale.ROOT).startsWith(cur)) {
            out.add(s);
          }
        }
      } else if (a.type().suggest != null) {
        // Type suggestions get the prefix and are not filtered again here.
        out.addAll(a.type().suggest.apply(cur));
      }
    } catch (RuntimeException e) {
      // Suggestions must never break tab-complete.
    }
    return out;
  }
}
