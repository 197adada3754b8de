/*
 * Registers read-only properties for strings, collections, ranges, maps, lists, timespans and enum
 * values. Each property is bound to a Java class, and its getter casts the receiver to that class.
 * A name string can hold several comma-separated names sharing one getter. Integer results are
 * produced as `long`, and timespan conversions divide the stored milliseconds.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.ast.EnumValue;
import dev.sytevel.vextent.core.value.Range;
import dev.sytevel.vextent.core.value.Timespan;
import dev.sytevel.vextent.core.value.Types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CoreProperties {
	private CoreProperties() {}
	
	static void register(Registry r) {
		// The cast to `long` matches the `long` representation that integer results use elsewhere.
		r.property("length", String.class, Types.INTEGER, o -> (long) ((String) o).length());
		r.property("uppercase,upper", String.class, Types.TEXT, o -> ((String) o).toUpperCase(Locale.ROOT));
		r.property("lowercase,lower", String.class, Types.TEXT, o -> ((String) o).toLowerCase(Locale.ROOT));
		r.property("trimmed", String.class, Types.TEXT, o -> ((String) o).strip());
		
		// `Map` gets size, amount and count but not length, unlike `Collection` and `Range`.
		r.property("size,amount,count,length", Collection.class, Types.INTEGER, o -> (long) ((Collection<?>) o).size());
		r.property("size,amount,count,length", Range.class, Types.INTEGER, o -> ((Range) o).size());
		r.property("size,amount,count", Map.class, Types.INTEGER, o -> (long) ((Map<?, ?>) o).size());
		r.property("first", List.class, Types.ANY, o -> {
			List<?> l = (List<?>) o;
			return l.isEmpty() ? null : l.get(0);
		});
		r.property("last", List.class, Types.ANY, o -> {
			List<?> l = (List<?>) o;
			return l.isEmpty() ? null : l.get(l.size() - 1);
		});
		// Keys and values are copied into new lists, so the result is not a live view of the map.
		r.property("keys", Map.class, Types.LIST, o -> new ArrayList<>(((Map<?, ?>) o).keySet()));
		r.property("values", Map.class, Types.LIST, o -> new ArrayList<>(((Map<?, ?>) o).values()));
		
		r.property("seconds", Timespan.class, Types.NUMBER, o -> ((Timespan) o).millis() / 1000.0);
		r.property("ticks", Timespan.class, Types.INTEGER, o -> ((Timespan) o).ticks());
		r.property("milliseconds,millis", Timespan.class, Types.INTEGER, o -> ((Timespan) o).millis());
		// Fractions are kept: 90_000 ms gives 1.5 minutes.
		r.property("minutes", Timespan.class, Types.NUMBER, o -> ((Timespan) o).millis() / 60_000.0);
		r.property("hours", Timespan.class, Types.NUMBER, o -> ((Timespan) o).millis() / 3_600_000.0);
		r.property("days", Timespan.class, Types.NUMBER, o -> ((Timespan) o).millis() / 86_400_000.0);
		
		r.property("name", EnumValue.class, Types.TEXT, o -> ((EnumValue) o).name());
		r.property("ordinal", EnumValue.class, Types.INTEGER, o -> (long) ((EnumValue) o).ordinal());
	}
}
