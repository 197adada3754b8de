package dev.sytevel.vextent.core.ext;

import dev.sytevel.vextent.core.func.Fn;
import dev.sytevel.vextent.core.func.Param;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.run.Platform;
import dev.sytevel.vextent.core.syntax.EffectDef;
import dev.sytevel.vextent.core.syntax.EventDef;
import dev.sytevel.vextent.core.syntax.ExprDef;
import dev.sytevel.vextent.core.syntax.Handlers;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.syntax.SectionDef;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Handed to a {@link VextentExtension} when it is enabled. Everything registered through
 * this object is owned by the extension's registry tag, so it can be removed
 * wholesale when the extension is disabled.
 */
public final class ExtensionContext {

    public final Engine engine;

    /** The extension id (lower-case, [a-z0-9_-]). */
    public final String id;

    /** The registry owner tag, e.g. {@code ext:greetings}. */
    final String owner;

    ExtensionContext(Engine e, String id) {
        this.engine = e;
        this.id = id;
        // The "ext:" prefix must match the tag ExtensionManager removes on disable. If the two
        // drift apart, a disabled extension's syntax stays registered.
        this.owner = "ext:" + id;
    }

    /** Runs a registration with the registry's owner temporarily set to this extension. */
    private <T> T scoped(Supplier<T> s) {
        // Holding the registry lock for the whole swap stops two extensions that register at once
        // from tagging entries with each other's owner. This only holds if every other writer of
        // the owner field also locks the registry.
        var r = engine.registry;
        synchronized (r) {
            String prev = r.owner;
            r.owner = owner;
            try {
                return s.get();
            } finally {
                // Restoring the previous owner, rather than clearing it, keeps the tag correct
                // when a registration throws or when scoped calls nest.
                r.owner = prev;
            }
        }
    }

    // ---- Syntax. ----

    /** Register an effect. */
    public EffectDef effect(String pattern, boolean mainThreadOnly, Handlers.EffectHandler h) {
        return scoped(() -> engine.registry.effect(pattern, mainThreadOnly, h));
    }

    /** Register a boolean condition. */
    public ExprDef condition(String pattern, Handlers.ExprHandler h) {
        return scoped(() -> engine.registry.condition(pattern, h));
    }

    /** Register an expression with a declared return type. */
    public ExprDef expression(String pattern, Type returnType, Handlers.ExprHandler h) {
        return scoped(() -> engine.registry.expr(pattern, returnType, h));
    }

    /** Register a section. */
    public SectionDef section(String pattern, Handlers.SectionHandler h) {
        return scoped(() -> engine.registry.section(pattern, h));
    }

    /** Register an event. */
    public EventDef event(EventDef ev) {
        return scoped(() -> engine.registry.event(ev));
    }

    /** Register a property for a value type class. */
    public Registry.PropBuilder property(String names, Class<?> cls, Type on, Function<Object, Object> getter) {
        return scoped(() -> engine.registry.property(names, cls, on, getter));
    }

    /** Register a global variable. */
    public void global(String name, Type type, Function<Frame, Object> get) {
        // The registry call returns nothing, so the lambda returns null only to fit the Supplier
        // shape.
        scoped(() -> {
            engine.registry.global(name, type, get);
            return null;
        });
    }

    /** Register a function. */
    public Fn function(String name, Type ret, Fn.Impl impl, Param... params) {
        return scoped(() -> engine.registry.function(name, ret, impl, params));
    }

    /** Register a custom value type. */
    public Type type(Type t) {
        // Custom types are tagged on the object itself and go to Types, not through the registry's
        // owner swap.
        t.owner = owner;
        Types.register(t);
        return t;
    }

    // ---- Output. These go through the platform logger, prefixed with the extension id. ----

    public void log(String message) {
        // With id "greetings", the logged line reads "[greetings] message".
        engine.platform.log(Platform.Level.INFO, "[" + id + "] " + message);
    }

    public void warn(String message) {
        engine.platform.log(Platform.Level.WARN, "[" + id + "] " + message);
    }
}
