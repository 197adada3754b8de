/*
 * Central table of language definitions. Each registration method compiles its pattern first, so a
 * malformed pattern throws IllegalArgumentException before anything is stored. Every entry is then
 * stamped with the current value of the mutable owner field. Callers set owner before registering
 * a group of definitions. unregisterOwner later removes the matching effects, conditions,
 * expressions, sections, events, properties, globals and native functions, and passes the tag on
 * to Types.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.func.Fn;
import dev.sytevel.vextent.core.func.FunctionTable;
import dev.sytevel.vextent.core.func.Param;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The language registry. Effects, conditions, expressions, sections, events,
 * properties, globals and native functions are registered here, each tagged
 * with the current owner.
 */
public final class Registry {

   public final Index<EffectDef> effects = new Index<>();
   public final Index<ExprDef> conditions = new Index<>();
   public final Index<ExprDef> expressions = new Index<>();
   public final Index<SectionDef> sections = new Index<>();
   public final List<EventDef> events = new ArrayList<>();

   /** property name (lowercased) -> variants */
   public final Map<String, List<Property>> properties = new HashMap<>();

   /** global built-in values */
   public record Global(String name, Type type, Function<Frame, Object> get, String owner) {}

   /**
    * Keyed by lowercased name while the record keeps the original spelling; registering the same
    * name again replaces the earlier global, whatever its owner.
    */
   public final Map<String, Global> globals = new HashMap<>();

   /** natives callable as functions */
   public final FunctionTable functions = new FunctionTable();

   /** current registration owner */
   public String owner = "core";

   // --- registration API ---

   public EffectDef effect(String pattern, boolean mainOnly, Handlers.EffectHandler h) {
      Pattern p = Pattern.compile(pattern);
      EffectDef d = new EffectDef(pattern, p, mainOnly, h);
      d.owner = owner;
      effects.add(d, p);
      return d;
   }

   public ExprDef condition(String pattern, Handlers.ExprHandler h) {
      Pattern p = Pattern.compile(pattern);
      ExprDef d = new ExprDef(pattern, ExprDef.Kind.CONDITION, p, Types.BOOLEAN, h);
      d.owner = owner;
      conditions.add(d, p);
      return d;
   }

   public ExprDef expr(String pattern, Type type, Handlers.ExprHandler h) {
      Pattern p = Pattern.compile(pattern);
      ExprDef d = new ExprDef(pattern, ExprDef.Kind.EXPRESSION, p, type, h);
      d.owner = owner;
      expressions.add(d, p);
      return d;
   }

   public SectionDef section(String pattern, Handlers.SectionHandler h) {
      Pattern p = Pattern.compile(pattern);
      SectionDef d = new SectionDef(pattern, p, h);
      d.owner = owner;
      sections.add(d, p);
      return d;
   }

   public EventDef event(EventDef d) {
      d.owner = owner;
      events.add(d);
      return d;
   }

   /**
    * Applies each setting to every property from one property() call, so aliases such as
    * "name,display name" stay consistent.
    */
   public final class PropBuilder {
      private final List<Property> props;

      PropBuilder(List<Property> p) {
         this.props = p;
      }

      public PropBuilder set(BiConsumer<Object, Object> s) {
         for (Property p : props) {
            p.setter(s);
         }
         return this;
      }

      public PropBuilder reset(Consumer<Object> r) {
         for (Property p : props) {
            p.resetter(r);
         }
         return this;
      }

      public PropBuilder main() {
         for (Property p : props) {
            p.main();
         }
         return this;
      }
   }

   /**
    * {@code names}: comma separated, e.g. "name,display name"; one property is
    * registered per name, all sharing the same getter.
    */
   public PropBuilder property(String names, Class<?> ownerClass, Type type, Function<Object, Object> getter) {
      List<Property> made = new ArrayList<>();
      // Names are split on commas, trimmed and lowercased; each gets its own Property appended to
      // that name's list, so one name can serve several owner classes.
      for (String n : names.split(",")) {
         String name = n.strip().toLowerCase(Locale.ROOT);
         Property p = new Property(name, ownerClass, type, getter);
         p.ownerId = owner;
         properties.computeIfAbsent(name, k -> new ArrayList<>()).add(p);
         made.add(p);
      }
      return new PropBuilder(made);
   }

   public boolean hasProperty(String name) {
      return properties.containsKey(name.toLowerCase(Locale.ROOT));
   }

   /**
    * Returns the first property under name whose owner is cls or a supertype of it, so earlier
    * registrations win over later, more specific ones; null if none matches. Keys are lowercased,
    * but name is used here as given.
    */
   public Property findProperty(String name, Class<?> cls) {
      List<Property> l = properties.get(name);
      if (l == null) {
         return null;
      }
      for (Property p : l) {
         if (p.owner.isAssignableFrom(cls)) {
            return p;
         }
      }
      return null;
   }

   public void global(String name, Type type, Function<Frame, Object> get) {
      globals.put(name.toLowerCase(Locale.ROOT), new Global(name, type, get, owner));
   }

   /**
    * Builds a native function through Fn.nat, tags it with the current owner and adds it to
    * functions.
    */
   public Fn function(String name, Type ret, Fn.Impl impl, Param... params) {
      Fn f = Fn.nat(name, ret, impl, params);
      f.owner = owner;
      functions.register(f);
      return f;
   }

   // --- owner cleanup ---

   public void unregisterOwner(String o) {
      for (EffectDef d : effects.all()) {
         if (d.owner.equals(o)) {
            effects.remove(d);
         }
      }
      for (ExprDef d : conditions.all()) {
         if (d.owner.equals(o)) {
            conditions.remove(d);
         }
      }
      for (ExprDef d : expressions.all()) {
         if (d.owner.equals(o)) {
            expressions.remove(d);
         }
      }
      for (SectionDef d : sections.all()) {
         if (d.owner.equals(o)) {
            sections.remove(d);
         }
      }
      events.removeIf(e -> e.owner.equals(o));
      for (List<Property> l : properties.values()) {
         l.removeIf(p -> p.ownerId.equals(o));
      }
      // Lists emptied above are dropped so hasProperty stops reporting names with no properties
      // left.
      properties.values().removeIf(List::isEmpty);
      globals.values().removeIf(g -> g.owner().equals(o));
      // Only functions with nat set are removed; other functions tagged with this owner stay
      // registered.
      functions.unregisterWhere(f -> f.owner.equals(o) && f.nat != null);
      Types.unregisterOwner(o);
   }

   public Set<String> effectWords() {
      return effects.words();
   }
}
