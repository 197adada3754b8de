package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a value from the running command's {@link CommandData}. An argument index past the bound
 * values evaluates to null.
 */
public final class CmdExpr extends Expr {

  /**
   * What a reference resolved to. {@code ARG} indexes {@link CommandData#values}; {@code SENDER},
   * {@code PLAYER} and {@code LABEL} read the command context; {@code ARGS} is the raw arguments
   * as a list.
   */
  public enum Kind {
    ARG,
    SENDER,
    PLAYER,
    LABEL,
    ARGS
  }

  private final Kind kind;
  private final int index;
  private final Type type;

  public CmdExpr(Kind kind, int index, Type type) {
    this.kind = kind;
    this.index = index;
    this.type = type;
  }

  @Override
  public Object eval(Frame f) {
    // Only command triggers put a CommandData on the frame, so any other frame falls through to
    // the error below.
    if (f.extra instanceof CommandData data) {
      return switch (kind) {
        // An optional argument left unfilled still has its slot, but an index past the array
        // yields null rather than throwing.
        case ARG -> index < data.values.length ? data.values[index] : null;
        case SENDER -> data.ctx.sender();
        case PLAYER -> {
          if (!data.ctx.isPlayer()) {
            throw VextentException.runtime(
                "This command was run by the console, but the script uses 'player'.",
                "Add 'executable by: players' to the command, or use 'sender' instead.");
          }
          yield data.ctx.player();
        }
        case LABEL -> data.label;
        // Copies the raw tokens into a new mutable list, so script edits never reach data.raw.
        case ARGS -> new ArrayList<>(Arrays.asList(data.raw));
      };
    }
    throw VextentException.runtime("Command values are only available inside a command trigger.",
        null);
  }

  @Override
  public Type type() {
    // An unset type reads as ANY.
    return type == null ? Types.ANY : type;
  }
}
