/*
 * Lets catalogue code declare Paper events as short chains on one Registry. `ev` and `evAll` build
 * an EventDef, hand it to `registry.event` at once, and return a `D` wrapper. Each later chained
 * call on `D` edits that same def, adding values, aliases, filters and docs. `D` casts the untyped
 * event object to its declared class before calling typed lambdas, so method references work
 * directly. The static helpers turn loose script values into numbers, text or entities, and give
 * defaults instead of errors.
 */
package dev.sytevel.vextent.paper;

import dev.sytevel.vextent.core.syntax.EventDef;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Values;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Builder helpers that make the Paper event catalogue compact. All internal. */
final class EventKit {

    private final Registry registry;

    EventKit(Registry r) {
        this.registry = r;
    }

    /** Typed fluent wrapper over an {@link EventDef} with casting lambdas. */
    final class D<E extends Event> {
        /**
         * Chained calls keep mutating this def after `ev` or `evAll` has already passed it to
         * `registry.event`.
         */
        final EventDef def;
        final Class<E> cls;

        D(EventDef d, Class<E> c) {
            def = d;
            cls = c;
        }

        D<E> v(String name, Type t, Function<E, Object> f) {
            // `cls.cast` throws ClassCastException if the def ever hands over an object of another
            // class; for `evAll` the class is Event, so any event passes.
            def.value(name, t, o -> f.apply(cls.cast(o)));
            return this;
        }

        D<E> v(String name, Type t, Function<E, Object> f, BiConsumer<E, Object> s) {
            // The setter gets the raw script value, so converting it (for example through `num` or
            // `inum`) is left to `s`.
            def.value(name, t, o -> f.apply(cls.cast(o)), (o, x) -> s.accept(cls.cast(o), x));
            return this;
        }

        D<E> a(String alias, String existing) {
            def.alias(alias, existing);
            return this;
        }

        D<E> filter(BiPredicate<E, Object[]> p) {
            def.filter((e, a) -> p.test(cls.cast(e), a));
            return this;
        }

        D<E> async() {
            def.forceMain = false;
            return this;
        }

        D<E> doc(String d) {
            def.doc = d;
            return this;
        }
    }

    <E extends Event> D<E> ev(String id, Class<E> c, String... patterns) {
        EventDef d = new EventDef(id, c, patterns);
        // Cancellable events get their cancel getter and setter here, so catalogue entries never
        // add them; `evAll` skips this step.
        if (Cancellable.class.isAssignableFrom(c)) {
            d.cancel(e -> ((Cancellable) e).isCancelled(),
                    (e, b) -> ((Cancellable) e).setCancelled(b));
        }
        registry.event(d);
        return new D<>(d, c);
    }

    /** Variable-key registration for events shared between classes. */
    D<Event> evAll(String id, Class<?>[] classes, String... patterns) {
        // The key is the class array, and PaperBinder binds one listener per element.
        EventDef d = new EventDef(id, classes, patterns);
        registry.event(d);
        // Typed as plain Event, so lambdas on shared events must cast for themselves.
        return new D<>(d, Event.class);
    }

    static Player pl(Entity e) {
        return e instanceof Player p ? p : null;
    }

    static String str(Object o) {
        // Null becomes an empty string, not the text "null".
        return o == null ? "" : Values.toText(o);
    }

    static double num(Object o) {
        // Null, text or any other non-Number gives 0.
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    static int inum(Object o) {
        // `intValue` truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
        return o instanceof Number n ? n.intValue() : 0;
    }

    static Object shooter(Projectile p) {
        // A shooter that is not an Entity, such as a block source, yields null.
        return p.getShooter() instanceof Entity e ? e : null;
    }

    /** "SURVIVAL" -&gt; "survival" for readable script comparisons. */
    static String nm(Enum<?> e) {
        // "NETHER_PORTAL" becomes "nether portal"; a null enum stays null rather than "".
        return e == null ? null : e.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
