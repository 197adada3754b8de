package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.value.Type;

/** A %type% slot in a pattern variant. */
public record Slot(int index, String name, Type type, boolean plural) {}
