/*
 * Reads and writes one event value through its getter and setter on the frame's current event.
 * Reads fail when no event is being handled. The expression is assignable only when a setter
 * exists, and each change works out a new value and hands it to the setter.
 */
package dev.sytevel.vextent.core.ast;

import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.syntax.EventValue;
import dev.sytevel.vextent.core.value.Type;

/** An event value read from (and optionally written to) the event being handled. */
public final class EventValueExpr extends Expr implements Assignable {
    private final EventValue v;

    public EventValueExpr(EventValue v) {
        this.v = v;
    }

    @Override
    public Object eval(Frame f) {
        if (f.event == null) throw VextentException.runtime("'" + v.name + "' is only available while an event is being handled.", null);
        return v.getter.apply(f.event);
    }

    @Override
    public Type type() {
        return v.type;
    }

    @Override
    public Assignable assignable() {
        return v.setter != null ? this : null;
    }

    @Override
    public void change(Frame f, ChangeMode mode, Object value) {
        if (v.setter == null) throw VextentException.runtime("'" + v.name + "' cannot be changed.", null);
        switch (mode) {
            case SET -> v.setter.accept(f.event, value);
            // ADD and REMOVE read the current value, combine it through Changes, and then write
            // the result back.
            case ADD -> v.setter.accept(f.event, Changes.add(eval(f), value, f.engine.settings.maxCollectionSize));
            case REMOVE -> v.setter.accept(f.event, Changes.remove(eval(f), value));
            case DELETE -> v.setter.accept(f.event, null);
            // CLEAR and RESET act like DELETE and set the value to null.
            default -> v.setter.accept(f.event, null);
        }
    }
}
