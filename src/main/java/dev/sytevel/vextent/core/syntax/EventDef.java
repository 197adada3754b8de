/*
 * Describes an event: an id, a key object, patterns compiled from strings, named values, an
 * optional filter and a cancellation getter/setter pair. Builder methods return `this` for
 * chaining. Value names are stored lowercased, so names that differ only in case replace one
 * another. An alias shares the same `EventValue` object as its target. `forceMain` defaults to
 * true.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.value.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

public final class EventDef {
	public final String id;
	public final List<Pattern> patterns = new ArrayList<>();
	public final Object key;
	public final Map<String, EventValue> values = new LinkedHashMap<>();
	public Filter filter;
	public Predicate<Object> isCancelled;
	public BiConsumer<Object, Boolean> setCancelled;
	public boolean forceMain = true;
	
	public String owner = "core";
	public String doc;
	
	public EventDef(String id, Object key, String... patterns) {
		this.id = id;
		this.key = key;
		for (String p : patterns) this.patterns.add(Pattern.compile(p));
	}
	
	public EventDef value(String name, Type type, Function<Object, Object> getter) {
		EventValue v = new EventValue(name, type, getter);
		values.put(name.toLowerCase(Locale.ROOT), v);
		return this;
	}
	public EventDef value(String name, Type type, Function<Object, Object> getter,
						  BiConsumer<Object, Object> setter) {
		EventValue v = new EventValue(name, type, getter).setter(setter);
		values.put(name.toLowerCase(Locale.ROOT), v);
		return this;
	}
	public EventDef alias(String name, String existing) {
		EventValue v = values.get(existing.toLowerCase(Locale.ROOT));
		// An alias must be added after the value it points to. An unknown `existing` name is
		// silently ignored.
		if (v != null) values.put(name.toLowerCase(Locale.ROOT), v);
		return this;
	}
	public EventDef filter(Filter f) {
		this.filter = f;
		return this;
	}
	public EventDef cancel(Predicate<Object> get, BiConsumer<Object, Boolean> set) {
		this.isCancelled = get;
		this.setCancelled = set;
		return this;
	}
	
	/**
	 * Only the setter decides cancellability; the getter may still be null.
	 */
	public boolean cancellable() {
		return setCancelled != null;
	}
	
	public interface Filter {
		boolean test(Object event, Object[] parsed);
	}
}
