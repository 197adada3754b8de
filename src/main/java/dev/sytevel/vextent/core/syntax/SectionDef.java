/*
 * Holds one registered section: its pattern text as name, the compiled Pattern, its handler and
 * its owner tag.
 */
package dev.sytevel.vextent.core.syntax;

public final class SectionDef {

   public final String name;
   public final Pattern pattern;
   public final Handlers.SectionHandler handler;
   public String owner = "core";

   public SectionDef(String name, Pattern p, Handlers.SectionHandler h) {
      this.name = name;
      this.pattern = p;
      this.handler = h;
   }
}
