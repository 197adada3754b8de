/*
 * Duration stored as a signed millisecond count, built from number-unit text by parse and ofUnit
 * and written back out by toString.
 */
package dev.sytevel.vextent.core.value;

import java.util.Locale;

/** Duration value; backed by milliseconds (a tick is 50 ms). */
public record Timespan(long millis) implements Comparable<Timespan> {

   /** 1 tick = 50 ms, rounded, never negative. */
   public long ticks() {
      // 75 ms is 1.5 ticks and rounds to 2; negative spans give 0.
      return Math.max(0, Math.round(millis / 50.0));
   }

   public double seconds() {
      return millis / 1000.0;
   }

   @Override
   public int compareTo(Timespan o) {
      return Long.compare(millis, o.millis);
   }

   public Timespan plus(Timespan o) {
      return new Timespan(millis + o.millis);
   }

   public Timespan minus(Timespan o) {
      // Subtraction clamps at zero, unlike plus, so 1 s minus 3 s gives 0 ms.
      return new Timespan(Math.max(0, millis - o.millis));
   }

   @Override
   public String toString() {
      long ms = millis;
      if (ms == 0) {
         return "0 seconds";
      }
      // A negative span is written with a leading "-": -1500 ms gives "-1 second 500 milliseconds".
      StringBuilder sb = new StringBuilder(ms < 0 ? "-" : "");
      // Units run largest first and each takes what it can, so 90000 ms gives "1 minute 30
      // seconds"; units with no count are left out.
      long[] sizes = {86400000L, 3600000L, 60000L, 1000L, 1L};
      String[] names = {"day", "hour", "minute", "second", "millisecond"};
      int parts = 0;
      for (int i = 0; i < sizes.length; i++) {
         long q = Math.abs(ms / sizes[i]);
         if (q > 0) {
            if (parts > 0) {
               sb.append(" ");
            }
            sb.append(q).append(' ').append(names[i]).append(q == 1 ? "" : "s");
            ms %= sizes[i];
            parts++;
         }
      }
      return sb.toString();
   }

   public static Timespan ofUnit(double n, String unit) {
      String u = unit.toLowerCase(Locale.ROOT);
      // "ms" and "s" are units themselves, not plurals
      if (u.endsWith("s") && !u.equals("ms") && !u.equals("s")) {
         u = u.substring(0, u.length() - 1);
      }
      // One trailing s is dropped before matching, so "mins" becomes "min"; an unknown unit
      // returns null.
      double f = switch (u) {
         case "tick" -> 50.0;
         case "milli", "millisecond", "ms" -> 1.0;
         case "second", "sec", "s" -> 1000.0;
         case "minute", "min", "m" -> 60000.0;
         case "hour", "h" -> 3600000.0;
         case "day", "d" -> 86400000.0;
         case "week", "w" -> 604800000.0;
         default -> -1;
      };
      // 1.5 minutes is 1.5 × 60000 = 90000 ms, rounded.
      return f < 0 ? null : new Timespan(Math.round(n * f));
   }

   public static Timespan parse(String text) {
      // "and" and commas only separate, so "1 minute and 30 seconds" reads as two number-unit
      // pairs totalling 90000 ms. "1m" as one word, a trailing number or an unknown unit all give
      // null.
      String t = text.strip().toLowerCase(Locale.ROOT)
         .replace(" and ", " ").replace(",", " ");
      String[] w = t.split("\\s+");
      long total = 0;
      boolean any = false;
      for (int i = 0; i < w.length; i++) {
         double n;
         try {
            n = Double.parseDouble(w[i]);
         } catch (NumberFormatException e) {
            return null;
         }
         if (i + 1 >= w.length) {
            return null;
         }
         Timespan u = ofUnit(n, w[i + 1]);
         if (u == null) {
            return null;
         }
         total += u.millis();
         any = true;
         i++;
      }
      return any ? new Timespan(total) : null;
   }

   public static boolean isUnit(String unit) {
      return ofUnit(1, unit) != null;
   }
}
