package dev.sytevel.vextent.core.ast;

/** A named enum constant, ordered by its ordinal. */
public record EnumValue(String type, String name, int ordinal) implements Comparable<EnumValue> {
    /**
     * Type and name are ignored. Values of different enums compare by ordinal alone.
     */
    @Override public int compareTo(EnumValue o) { return Integer.compare(ordinal, o.ordinal); }
    @Override public String toString() { return name; }
}
