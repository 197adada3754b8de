package dev.sytevel.vextent.core.ext;

import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The Java bridge: {@code java static ... with ...}, {@code java call ... on ...} and
 * {@code java run ...}. It calls public Java methods from scripts.
 *
 * <p>Every call passes a deny-by-default allow-list. An allow entry is either a class
 * name (whitelists every public method on it) or {@code "class#method"} (one method).
 * An instance call is checked against the target's class, its superclasses and the
 * interfaces they declare, so allowing an interface authorises calls dispatched through
 * any implementation.
 */
public final class JavaBridge {

    private JavaBridge() {
    }

    /** True when {@code class#method} (or the whole class) is on the allow-list. Pure. */
    public static boolean allowed(Set<String> allow, String cls, String method) {
        // A bare class name admits every method on it, and "class#method" admits exactly one. No
        // prefix or wildcard matching is done.
        return allow.contains(cls) || allow.contains(cls + "#" + method);
    }

    /** Allow-list check for a static or scripted class. Throws {@code SECURITY} if denied. */
    public static void requireClass(Engine e, String cls) {
        // The enabled switch is checked before the list, so a disabled bridge reports that even
        // for listed classes.
        if (!e.settings.javaBridge) {
            throw new VextentException(ErrorCategory.SECURITY, "The Java bridge is disabled", null,
                    "Set security.java-bridge.enabled: true in config.yml and allow the class under security.java-bridge.allow.",
                    null);
        }
        // This is looser than the per-call check. Listing any single method of the class, or the
        // whole class, is enough to pass here.
        if (e.settings.javaAllow.contains(cls)) return;
        for (String a : e.settings.javaAllow) if (a.startsWith(cls + "#")) return;
        throw new VextentException(ErrorCategory.SECURITY,
                "'" + cls + "' is not on the Java bridge allow list", null,
                "Add \"" + cls + "\" to security.java-bridge.allow in config.yml.", null);
    }

    private static void check(Engine e, String cls, String method) {
        if (!e.settings.javaBridge) {
            throw new VextentException(ErrorCategory.SECURITY,
                    "The Java bridge is disabled", null,
                    "Set security.java-bridge.enabled: true in config.yml and allow the class under security.java-bridge.allow.",
                    null);
        }
        if (!allowed(e.settings.javaAllow, cls, method)) {
            throw new VextentException(ErrorCategory.SECURITY,
                    "'" + cls + "#" + method + "' is not on the Java bridge allow list", null,
                    "Add \"" + cls + "\" (all methods) or \"" + cls + "#" + method
                    + "\" to security.java-bridge.allow in config.yml.", null);
        }
    }

    /** Convert a Vextent value to the parameter type the method expects (safe, minimal). */
    private static Object convertArg(Object v, Class<?> t) {
        // A null argument converts to null. The caller rejects it when the parameter is primitive,
        // so null only ever reaches reference parameters.
        if (v == null) return null;
        if (t.isInstance(v)) return v;
        // Numbers narrow the same way Java casts do. For example, 3.9 to int gives 3, and 300 to
        // byte gives 44.
        if (v instanceof Number n) {
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
        }
        // Only primitive boolean needs this. A Boolean parameter already matched through
        // isInstance above.
        if (t == boolean.class && v instanceof Boolean) return v;
        // Any value converts to a String parameter, so a String overload accepts every non-null
        // argument.
        if (t == String.class) return Values.toText(v);
        if (t == char.class && v instanceof String s && s.length() == 1) return s.charAt(0);
        if (t == UUID.class && v instanceof String s) {
            try { return UUID.fromString(s); } catch (IllegalArgumentException ex) { /* fall through */ }
        }
        // NOPE is a sentinel for "cannot convert". It differs from null, which is a valid
        // converted reference argument.
        return NOPE;
    }

    private static final Object NOPE = new Object();

    /** Convert a Java result back into a Vextent value. */
    private static Object convertResult(Object r) {
        // Script integers are longs and decimals are doubles, so narrower boxed results are
        // widened to match.
        if (r instanceof Integer || r instanceof Short || r instanceof Byte) {
            return ((Number) r).longValue();
        }
        if (r instanceof Float f) return f.doubleValue();
        if (r instanceof Character c) return String.valueOf(c);
        // Arrays are copied into a mutable list. Collections are returned as they are, and only
        // other Iterables are drained into a list.
        if (r instanceof Object[] a) return new ArrayList<Object>(Arrays.asList(a));
        if (r instanceof Iterable<?> it && !(r instanceof Collection)) {
            List<Object> out = new ArrayList<>();
            for (Object o : it) out.add(o);
            return out;
        }
        return r;
    }

    /** Find the first public method by name + arity whose params match the supplied values. */
    private static Object call(Class<?> cls, Object target, String name, List<Object> args) {
        Method best = null;
        Object[] bestArgs = null;
        // getMethods lists public methods, inherited ones included, in no specified order. With
        // same-arity overloads, the one chosen depends on that order and on which one converts
        // first.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) continue;
            // Instance calls take any public method; static calls take only public static ones.
            if (target != null || Modifier.isStatic(m.getModifiers())) {
                Class<?>[] pt = m.getParameterTypes();
                Object[] conv = new Object[pt.length];
                boolean ok = true;
                for (int i = 0; i < pt.length; i++) {
                    Object c = convertArg(args.get(i), pt[i]);
                    if (c == NOPE || (c == null && pt[i].isPrimitive())) {
                        ok = false;
                        break;
                    }
                    conv[i] = c;
                }
                if (ok) {
                    best = m;
                    bestArgs = conv;
                    break;
                }
            }
        }
        if (best == null) {
            throw VextentException.runtime("No public method '" + name + "' on " + cls.getName()
                    + " accepts " + args.size() + " argument(s) of these types.",
                    "Check the method name and argument types.");
        }
        try {
            return convertResult(best.invoke(target, bestArgs));
        } catch (InvocationTargetException ite) {
            // The Java method's own exception is reported, not the reflection wrapper.
            Throwable c = ite.getCause() == null ? ite : ite.getCause();
            throw VextentException.runtime("Java method " + cls.getSimpleName() + "#" + name
                    + " threw " + c.getClass().getSimpleName()
                    + (c.getMessage() == null ? "" : ": " + c.getMessage()), null);
        } catch (IllegalAccessException iae) {
            throw VextentException.runtime("Cannot access " + cls.getName() + "#" + name,
                    "Only public methods of public classes can be called.");
        }
    }

    /** Static call: {@code "com.Plugin#method"} with an argument list. */
    public static Object invokeStatic(Engine e, String spec, List<Object> args) {
        int h = spec.indexOf('#');
        // This rejects a missing '#' (-1), a leading '#' (0) and a trailing '#'. The split is made
        // at the first '#'.
        if (h <= 0 || h == spec.length() - 1) {
            throw VextentException.runtime(
                    "Write the target as \"package.Class#method\" but got \"" + spec + "\".", null);
        }
        String cn = spec.substring(0, h);
        String mn = spec.substring(h + 1);
        // The allow-list is checked before Class.forName, which runs static initialisers, so a
        // denied class is never loaded or initialised.
        check(e, cn, mn);
        Class<?> cls;
        try {
            cls = Class.forName(cn, true,
                    e.bridgeLoader != null ? e.bridgeLoader : JavaBridge.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw VextentException.runtime("Java class '" + cn + "' was not found.",
                    "Check the package and class name, and that the providing plugin is installed.");
        }
        return call(cls, null, mn, args);
    }

    /**
     * Instance call. The allow-list is checked against the class hierarchy and the
     * interfaces it declares, so allowing an interface admits any implementation.
     */
    public static Object invokeOn(Engine e, Object target, String method, List<Object> args) {
        // Calling on a null target yields null without any allow-list check.
        if (target == null) return null;
        Class<?> found = null;
        // Each level of the class chain is checked first, then the interfaces that level declares
        // directly. Interfaces inherited by those interfaces are not checked. The walk stops at
        // the first level with a match.
        for (Class<?> c = target.getClass(); c != null && found == null; c = c.getSuperclass()) {
            if (allowed(e.settings.javaAllow, c.getName(), method)) found = c;
            for (Class<?> i : c.getInterfaces()) {
                if (found == null && allowed(e.settings.javaAllow, i.getName(), method)) found = i;
            }
        }
        if (found == null) {
            // No match anywhere in the hierarchy, so this always throws: either the bridge is
            // disabled or the runtime class is not allowed.
            check(e, target.getClass().getName(), method); // throws the standard denial
            found = target.getClass();
        }
        // Until here only the list was checked. This makes a disabled bridge refuse calls even
        // when a class matched.
        if (!e.settings.javaBridge) check(e, found.getName(), method);
        // Method lookup uses the allowed type. If an interface matched, only that interface's
        // methods can be called.
        return call(found, target, method, args);
    }

    /** Registers the Java bridge expressions and effect on {@code r}. */
    public static void register(Registry r) {
        r.expr("java static %text% [with %objects%]", Types.ANY,
                (f, s) -> invokeStatic(f.engine, Values.toText(s[0].eval(f)),
                        s[1] == null ? List.of() : Values.list(s[1].eval(f)))).main();
        r.expr("java call %text% on %object% [with %objects%]", Types.ANY,
                (f, s) -> invokeOn(f.engine, s[1].eval(f), Values.toText(s[0].eval(f)),
                        s[2] == null ? List.of() : Values.list(s[2].eval(f)))).main();
        r.effect("java run %text% [with %objects%]", true,
                (f, s) -> invokeStatic(f.engine, Values.toText(s[0].eval(f)),
                        s[1] == null ? List.of() : Values.list(s[1].eval(f))));
    }
}
