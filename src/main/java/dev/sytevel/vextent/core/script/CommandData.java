package dev.sytevel.vextent.core.script;

/**
 * The context set on a frame when a command runs: who ran it, the typed argument values, and
 * the raw string arguments.
 */
public final class CommandData {

  /** The command's context. */
  public final CommandSpec.Ctx ctx;

  /** The label the command ran under. */
  public final String label;

  /** The raw string arguments as typed. */
  public final String[] raw;

  /** The typed, bound argument values. */
  public final Object[] values;

  /**
   * The arrays are kept as given. Both callers size values to one slot per declared argument.
   */
  public CommandData(CommandSpec.Ctx ctx, String label, String[] raw, Object[] values) {
    this.ctx = ctx;
    this.label = label;
    this.raw = raw;
    this.values = values;
  }
}
