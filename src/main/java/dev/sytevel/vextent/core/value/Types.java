package dev.sytevel.vextent.core.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The value-type system: type descriptors, lookup by name, plural, alias and serial tag,
 * and the assignability rules between types. The built-in types are registered here;
 * further types can be registered from anywhere, including addons.
 */
public final class Types {
    private Types() {}

    // ---- lookups & extension ----
    private static final Map<String, Type> byName  = new ConcurrentHashMap<>();
    private static final Map<String, Type> byTag   = new ConcurrentHashMap<>();
    private static final List<Type>        all     = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, Type> classCache = new ConcurrentHashMap<>();

    /** Register a type descriptor under its name, plural, aliases and serial tag. */
    public static void register(Type t) {
        all.add(t);
        byName.put(t.name, t);
        byName.put(t.plural, t);
        for (String a : t.aliases) byName.put(a, t);
        if (t.serialTag != null) byTag.put(t.serialTag, t);
        // A new type may be more specific for classes already cached, so every cached answer is
        // dropped.
        classCache.clear();
    }

    /** Remove every type registered by the given owner. */
    public static void unregisterOwner(String owner) {
        for (Type t : new ArrayList<>(all)) {
            if (t.owner.equals(owner)) {
                all.remove(t);
                // Removes by identity, so every name, plural and alias of t goes, while a name
                // since taken over by another type stays.
                byName.values().removeIf(x -> x == t);
                byTag.values().removeIf(x -> x == t);
            }
        }
        classCache.clear();
    }

    /**
     * Keys are stored as given but the query is lower-cased, so names, plurals and aliases must be
     * registered in lower case to be found. A null name throws.
     */
    public static Type byName(String n) { return byName.get(n.toLowerCase(Locale.ROOT)); }
    /** True when {@code n} is a registered type reached via its PLURAL name (e.g. "texts"). */
    public static boolean isPlural(String n) {
        Type t = byName(n);
        // False for a type whose plural equals its name.
        return t != null && t.plural.equalsIgnoreCase(n) && !t.name.equalsIgnoreCase(n);
    }
    public static Type byTag(String tag) { return byTag.get(tag); }
    /**
     * This is the live registry list, not a copy.
     */
    public static List<Type> all() { return all; }
    public static Collection<String> names() { return byName.keySet(); }

    /** The type of a value ("text","integer",…, "object" fallback). */
    public static Type of(Object o) {
        if (o == null) return null;
        Class<?> c = o.getClass();
        Type cached = classCache.get(c);
        if (cached != null) return cached;
        Type best = null;
        for (Type t : all) {
            // ANY matches every class, so it is used only as the fallback when nothing else fits;
            // that fallback is cached too.
            if (t == ANY) continue;
            if (t.cls.isAssignableFrom(c)) {
                // Replaces best when t's class is the same or narrower, so a Long maps to integer
                // rather than number. Between unrelated matching classes, the earlier registered
                // type stays.
                if (best == null || best.cls.isAssignableFrom(t.cls)) best = t; // most specific
            }
        }
        if (best == null) best = ANY;
        classCache.put(c, best);
        return best;
    }

    public static String describe(Object o) {
        if (o == null) return "nothing";
        Type t = of(o);
        return t == ANY ? o.getClass().getSimpleName() : t.name;
    }

    // ---- assignability ----
    public static boolean compatible(Type from, Type to) {
        if (from == null || to == null || from == ANY || to == ANY || from == to) return true;
        if (to.cls.isAssignableFrom(from.cls)) return true;       // Number accepts Long
        if (to == TEXT) return true;                              // text accepts anything (stringified)
        if ((from == INTEGER || from == NUMBER) && (to == INTEGER || to == NUMBER)) return true;
        // lists and sets accept any content and are accepted anywhere
        if (to == LIST || to == SET || from == LIST || from == SET) return true;
        if (from == TEXT && (to.converter != null || to == UUID || to == BOOLEAN || to == TIMESPAN)) return true; // text -> converted type
        if (to == TIMESPAN && (from == NUMBER || from == INTEGER)) return true; // bare number -> timespan base
        if (to.converter != null && from == TEXT) return true;    // text -> anything convertible
        return false;
    }

    /** Try every type's literal parser; first non-null wins. */
    public static Object parseLiteral(String text) {
        // Registration order decides which parser wins, and a parser that throws counts as no
        // match. Returns null when none match.
        for (Type t : all) {
            if (t.literal == null) continue;
            try {
                Object r = t.literal.apply(text);
                if (r != null) return r;
            } catch (RuntimeException ignored) { /* not this type's literal */ }
        }
        return null;
    }

    // =====================================================================
    // Built-in type table (registered in the static block below)
    // =====================================================================

    public static final Type ANY      = new Type("object",   "objects",   Object.class)
            .alias("any", "thing", "value");
    public static final Type TEXT     = new Type("text",     "texts",     String.class)
            .alias("string", "strings");
    public static final Type INTEGER  = new Type("integer",  "integers",  Long.class)
            .alias("int", "long", "ints", "longs");
    public static final Type NUMBER   = new Type("number",   "numbers",   Number.class)
            .alias("double", "decimal", "doubles");
    public static final Type BOOLEAN  = new Type("boolean",  "booleans",  Boolean.class)
            .alias("bool");
    public static final Type UUID     = new Type("uuid",     "uuids",     UUID.class);
    public static final Type LIST     = new Type("list",     "lists",     List.class);
    public static final Type MAP      = new Type("map",      "maps",      Map.class);
    public static final Type SET      = new Type("set",      "sets",      Set.class);
    public static final Type TIMESPAN = new Type("timespan", "timespans", Timespan.class)
            .alias("duration");

    static {
        INTEGER.serial("l", o -> String.valueOf(o), Long::parseLong);
        NUMBER.serial("d", o -> String.valueOf(o), Double::parseDouble);
        BOOLEAN.serial("b", o -> String.valueOf(o), Boolean::parseBoolean);
        // The UUID field hides the imported class in expressions, so the parser reference has to
        // name java.util.UUID in full.
        UUID.serial("u", o -> o.toString(), java.util.UUID::fromString);
        // A timespan is stored as its millisecond count, e.g. 1500 ms as "1500".
        TIMESPAN.serial("t", o -> String.valueOf(((Timespan) o).millis()), s -> new Timespan(Long.parseLong(s)));
        TEXT.serial("s", o -> (String) o, s -> s);

        // This runs after the serial calls because register reads serialTag only once, so a tag
        // set later never reaches byTag. Array order also decides ties in of() and the order in
        // which parseLiteral tries types.
        for (Type t : new Type[]{ANY, TEXT, INTEGER, NUMBER, BOOLEAN, UUID, LIST, MAP, SET, TIMESPAN})
            register(t);
    }
}
