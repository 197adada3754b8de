package dev.sytevel.vextent.core.script;

/**
 * Binds a script's triggers to the event and command system of the host platform.
 */
public interface Binder {

  /** Binds an event trigger. */
  Runnable bindEvent(EventTrigger trigger);

  /** Binds a command. */
  Runnable bindCommand(CommandSpec command);
}
