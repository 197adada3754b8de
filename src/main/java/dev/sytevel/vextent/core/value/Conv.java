/*
 * Converts script values between types. to returns the converted value, null for null input, or
 * the FAIL sentinel, which callers test by identity. coerce wraps to for slot arguments, handling
 * plural lists and single-element unwrapping, and turns FAIL into a type error built by failure.
 * In to, the integer, number and text targets are handled before the generic instance check, and
 * lists and sets bypass that check.
 */
package dev.sytevel.vextent.core.value;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.error.VextentException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Value conversion between types; for integers, whole-valued floats convert and anything with a fraction fails. */
public final class Conv {

   private Conv() {
   }

   /**
    * A unique marker object, so a failed conversion is told apart from a null result.
    */
   public static final Object FAIL = new Object();

   public static Object to(Type t, Object v) {
      if (v == null) {
         return null;
      }
      if (t == Types.ANY) {
         return v;
      }
      // 3.0 becomes 3L, while 2.5, NaN and infinities fail; the string " 12 " gives 12 and "4.0"
      // gives 4. A whole double beyond the long range saturates at Long.MAX_VALUE or MIN_VALUE
      // through the cast.
      if (t == Types.INTEGER) {
         if (v instanceof Long) {
            return v;
         }
         if (v instanceof Number n) {
            if (Values.isIntegral(n)) {
               return n.longValue();
            }
            // whole-valued finite doubles convert; fractions fail
            double d = n.doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
               return (long) d;
            }
            return FAIL;
         }
         if (v instanceof String s) {
            try {
               return Long.parseLong(s.strip());
            }
            catch (NumberFormatException e) {
               try {
                  double d = Double.parseDouble(s.strip());
                  if (d == Math.rint(d) && !Double.isInfinite(d)) {
                     return (long) d;
                  }
               }
               catch (NumberFormatException ignored) {
               }
            }
         }
         return FAIL;
      }
      if (t == Types.NUMBER) {
         if (v instanceof Number) {
            return v;
         }
         // Long is tried first, so "7" stays a Long and only "7.5" becomes a Double.
         if (v instanceof String s) {
            try {
               return Long.parseLong(s.strip());
            }
            catch (NumberFormatException e) {
               try {
                  return Double.parseDouble(s.strip());
               }
               catch (NumberFormatException ignored) {
               }
            }
         }
         return FAIL;
      }
      if (t == Types.TEXT) {
         return Values.toText(v);
      }
      // LIST and SET skip this shortcut and reach their own branches below.
      if (t.cls.isInstance(v) && t != Types.LIST && t != Types.SET) {
         return v;
      }
      if (t == Types.BOOLEAN) {
         // Accepts true/yes/on and false/no/off in any case, ignoring surrounding spaces; anything
         // else fails.
         if (v instanceof String s) {
            String l = s.strip().toLowerCase(Locale.ROOT);
            if (l.equals("true") || l.equals("yes") || l.equals("on")) {
               return Boolean.TRUE;
            }
            if (l.equals("false") || l.equals("no") || l.equals("off")) {
               return Boolean.FALSE;
            }
         }
         return FAIL;
      }
      if (t == Types.UUID) {
         if (v instanceof String s) {
            try {
               return UUID.fromString(s.strip());
            }
            catch (IllegalArgumentException e) {
               return FAIL;
            }
         }
         return FAIL;
      }
      if (t == Types.LIST) {
         if (v instanceof List) {
            return v;
         }
         return Values.list(v);
      }
      if (t == Types.SET) {
         if (v instanceof Set) {
            return v;
         }
         // LinkedHashSet keeps first-seen order and drops duplicates.
         return new LinkedHashSet<>(Values.list(v));
      }
      if (t == Types.MAP) {
         return v instanceof Map ? v : FAIL;
      }
      if (t == Types.TIMESPAN) {
         if (v instanceof Number n) {
            // A bare number counts as seconds: 1.5 becomes 1500 ms, rounded.
            return new Timespan(Math.round(n.doubleValue() * 1000.0));
         }
         return FAIL;
      }
      if (t.converter != null) {
         Object r = t.converter.apply(v);
         return (r == null || !t.cls.isInstance(r)) ? FAIL : r;
      }
      return FAIL;
   }

   /** Coerce a value to the expected type with a diagnostic on failure. */
   public static Object coerce(Type t, boolean plural, Object v, Expr src) {
      // Plural input always gives a fresh list: null gives an empty one, the first failing element
      // throws, and elements converting to null are dropped.
      if (plural) {
         if (v == null) {
            return new ArrayList<>();
         }
         List<Object> in = Values.listView(v);
         List<Object> out = new ArrayList<>(in.size());
         for (Object x : in) {
            Object r = to(t, x);
            if (r == FAIL) {
               throw failure(t, x, src);
            }
            if (r != null) {
               out.add(r);
            }
         }
         return out;
      }
      if (v == null) {
         return null;
      }
      // A one-element list is unwrapped, an empty list returns null, and two or more values throw,
      // with a hint only when src has source text; lists pass whole when t is LIST or ANY.
      if (v instanceof List<?> l && t != Types.LIST && t != Types.ANY) {
         if (l.size() != 1) {
            if (l.isEmpty()) {
               return null;
            }
            throw VextentException.type(
               "Expected a single " + t.name + " but received a list of " + l.size() + " values.",
               src == null || src.source == null
                  ? null
                  : src.source + " evaluates to several values. Use a loop or pick one with an index."
            );
         }
         v = l.get(0);
      }
      Object r = to(t, v);
      if (r == FAIL) {
         throw failure(t, v, src);
      }
      return r;
   }

   /**
    * The message reads "Expected <article> <type> but received <article> <description>.", or ends
    * in "received nothing"; the hint names src.source and quotes strings under 40 characters.
    */
   public static VextentException failure(Type t, Object v, Expr src) {
      String got = Types.describe(v);
      String msg =
         "Expected " + t.article() + " " + t.name + " but received "
         + (got.equals("nothing") ? "nothing" : (Types.of(v) == Types.ANY ? "a " : Types.of(v).article() + " ") + got) + ".";
      String hint = null;
      if (src != null && src.source != null && v != null) {
         hint = src.source + " contains "
                + (Types.of(v) == Types.ANY ? "a " : Types.of(v).article() + " ")
                + got + " value"
                + (v instanceof String s && s.length() < 40 ? " (\"" + s + "\")" : "") + ".";
      }
      return VextentException.type(msg, hint);
   }
}
