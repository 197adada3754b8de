/*
 * Holds one event value's name, type and getter. The setter stays null unless `setter()` is
 * called, and that call returns `this` for chaining.
 */
package dev.sytevel.vextent.core.syntax;

import dev.sytevel.vextent.core.value.Type;

import java.util.function.BiConsumer;
import java.util.function.Function;

public final class EventValue {
	public final String name;
	public final Type type;
	public final Function<Object, Object> getter;
	public BiConsumer<Object, Object> setter;
	
	public EventValue(String name, Type type, Function<Object, Object> getter) {
		this.name = name;
		this.type = type;
		this.getter = getter;
	}
	public EventValue setter(BiConsumer<Object, Object> s) {
		this.setter = s;
		return this;
	}
}
