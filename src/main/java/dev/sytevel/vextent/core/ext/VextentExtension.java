package dev.sytevel.vextent.core.ext;

/**
 * A Vextent extension: a Java-authored syntax module.
 */
public interface VextentExtension {

    /** The extension's identifier. */
    String id();

    /** Human-readable name; defaults to {@link #id()}. */
    default String name() {
        return id();
    }

    /** The extension's own version. */
    String version();

    /** The API version this extension was written against; defaults to the current one. */
    default String apiVersion() {
        // An extension that does not override this always matches the running API.
        return VextentApi.VERSION;
    }

    /**
     * Declares this extension's syntax.
     *
     * @param ctx the load-time context
     */
    void onEnable(ExtensionContext ctx);

    /** Releases anything this extension holds. Does nothing by default. */
    default void onDisable() {
    }
}
