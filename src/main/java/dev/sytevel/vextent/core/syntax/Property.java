/*
 * Describes one named property for values of owner or its subclasses: a required getter plus an
 * optional setter, resetter and main-only flag, each set by a chaining method that returns this.
 * ownerId records the registering owner so Registry.unregisterOwner can remove it.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.value.Type;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public final class Property {

   public final String name;
   /** the class this property applies to */
   public final Class<?> owner;
   public final Type type;
   public final Function<Object, Object> getter;
   public BiConsumer<Object, Object> setter;
   public Consumer<Object> resetter;
   public boolean mainOnly;
   public String ownerId = "core";

   public Property(String name, Class<?> owner, Type type, Function<Object, Object> getter) {
      this.name = name;
      this.owner = owner;
      this.type = type;
      this.getter = getter;
   }

   public Property setter(BiConsumer<Object, Object> s) {
      this.setter = s;
      return this;
   }

   public Property resetter(Consumer<Object> r) {
      this.resetter = r;
      return this;
   }

   public Property main() {
      this.mainOnly = true;
      return this;
   }
}
