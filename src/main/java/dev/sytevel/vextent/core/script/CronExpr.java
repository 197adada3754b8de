package dev.sytevel.vextent.core.script;

import java.time.ZonedDateTime;
import java.util.BitSet;

/**
 * A 5-field cron expression ({@code minute hour day-of-month month day-of-week}).
 *
 * <p>Day-of-week uses 0-7 with both 0 and 7 meaning Sunday.
 */
public final class CronExpr {
  private final BitSet minute = new BitSet(60);
  private final BitSet hour = new BitSet(24);
  /**
   * Sized so days 1-31 and months 1-12 index directly, with slot 0 unused.
   */
  private final BitSet dom = new BitSet(32);
  private final BitSet month = new BitSet(13);
  private final BitSet dow = new BitSet(7);
  private final boolean domAny;
  private final boolean dowAny;
  public final String source;

  public CronExpr(String expression) {
    this.source = expression.strip();
    String[] f = source.split("\\s+");
    if (f.length != 5) {
      throw new IllegalArgumentException(
          "A cron expression has 5 fields: minute hour day-of-month month day-of-week");
    }
    parse(f[0], minute, 0, 59, false);
    parse(f[1], hour, 0, 23, false);
    parse(f[2], dom, 1, 31, false);
    parse(f[3], month, 1, 12, false);
    parse(f[4], dow, 0, 7, true);
    domAny = f[2].equals("*");
    dowAny = f[4].equals("*");
  }

  private static void parse(String field, BitSet out, int min, int max, boolean dowField) {
    for (String part : field.split(",")) {
      int step = 1;
      String range = part;
      int slash = part.indexOf('/');
      if (slash >= 0) {
        // Non-numeric parts throw NumberFormatException, itself an IllegalArgumentException.
        step = Integer.parseInt(part.substring(slash + 1));
        range = part.substring(0, slash);
        if (step < 1) {
          throw new IllegalArgumentException("Step must be at least 1 in '" + field + "'");
        }
      }
      int from;
      int to;
      if (range.equals("*")) {
        from = min;
        // Day-of-week "*" stops at 6, since 7 is the same day as 0.
        to = dowField ? 6 : max;
      } else if (range.contains("-")) {
        String[] bounds = range.split("-");
        from = Integer.parseInt(bounds[0]);
        to = Integer.parseInt(bounds[1]);
      } else {
        from = Integer.parseInt(range);
        // A single value with a step runs to the field maximum. For example, "5/15" in minutes
        // sets 5, 20, 35 and 50.
        to = slash >= 0 ? max : from;
      }
      // The range is checked before 7 is folded to 0, so day-of-week accepts 7.
      if (from < min || to > max || from > to) {
        throw new IllegalArgumentException(
            "Value out of range in '" + field + "' (allowed " + min + "-" + max + ")");
      }
      for (int v = from; v <= to; v += step) {
        // 7 is Sunday, normalized to 0.
        out.set(dowField && v == 7 ? 0 : v);
      }
    }
  }

  /** True when the given minute is a firing point. */
  public boolean matches(ZonedDateTime time) {
    // Seconds are never checked, and fields are read in the time's own zone.
    if (!minute.get(time.getMinute())
        || !hour.get(time.getHour())
        || !month.get(time.getMonthValue())) {
      return false;
    }
    boolean domMatch = dom.get(time.getDayOfMonth());
    // ISO day-of-week runs 1 (Monday) to 7 (Sunday). Shift to 0-6 so Sunday is 0.
    boolean dowMatch = dow.get(time.getDayOfWeek().getValue() % 7);
    // When both day fields are restricted, they are OR-ed (classic cron), when one is '*' it is
    // ignored entirely.
    if (domAny && dowAny) {
      return true;
    }
    if (domAny) {
      return dowMatch;
    }
    if (dowAny) {
      return domMatch;
    }
    return domMatch || dowMatch;
  }
}
