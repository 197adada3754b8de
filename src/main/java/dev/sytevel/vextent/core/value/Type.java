/*
 * Describes one value type: its singular and plural names, the Java class its values belong to,
 * and optional hook functions for literals, conversion, display text, suggestions, serialization
 * and identity keys. Each hook is set by a chaining method that returns this; a hook never set
 * stays null.
 */
package dev.sytevel.vextent.core.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public final class Type {

   public final String name;     // singular: "number"
   public final String plural;   // "numbers"
   public final Class<?> cls;
   public final List<String> aliases = new ArrayList<>();
   public Function<String, Object> literal;     // token text -> value or null
   /**
    * Conv.to treats a null result, or one not an instance of cls, as a failed conversion.
    */
   public Function<Object, Object> converter;   // coercion: value -> value (null on failure)
   public Function<Object, String> text;        // value to display text
   public Function<String, List<String>> suggest; // suggestions for partial input
   public Function<Object, String> serialize;   // value -> serialized text
   public Function<String, Object> deserialize;
   public String serialTag;
   /** identity key for a value */
   public Function<Object, String> keyOf;

   public Type key(Function<Object, String> f) {
      this.keyOf = f;
      return this;
   }
   public String owner = "core";

   public Type(String name, String plural, Class<?> cls) {
      this.name = name;
      this.plural = plural;
      this.cls = cls;
   }

   public Type alias(String... a) {
      aliases.addAll(Arrays.asList(a));
      return this;
   }

   public Type literal(Function<String, Object> f) {
      this.literal = f;
      return this;
   }

   public Type converter(Function<Object, Object> f) {
      this.converter = f;
      return this;
   }

   public Type text(Function<Object, String> f) {
      this.text = f;
      return this;
   }

   public Type suggest(Function<String, List<String>> f) {
      this.suggest = f;
      return this;
   }

   public Type serial(String tag, Function<Object, String> ser, Function<String, Object> de) {
      this.serialTag = tag;
      this.serialize = ser;
      this.deserialize = de;
      return this;
   }

   /**
    * Gives false for null, as Class.isInstance does.
    */
   public boolean accepts(Object o) {
      return cls.isInstance(o);
   }

   /**
    * Picks "an" only when the name's first character is a lowercase vowel, judging by spelling
    * alone.
    */
   public String article() {
      char c = name.charAt(0);
      return "aeiou".indexOf(c) >= 0 ? "an" : "a";
   }

   @Override
   public String toString() {
      return name;
   }
}
