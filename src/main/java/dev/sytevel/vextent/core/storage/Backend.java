package dev.sytevel.vextent.core.storage;

import java.util.Collection;
import java.util.Map;

/** A pluggable store for Vextent {@code database} objects. */
public interface Backend extends AutoCloseable {
    String id();
    String kind();

    /** Load every stored key/value pair. */
    Map<String, String> load() throws Exception;

    /**
     * Persist a batch: first delete anything under the {@code deletePrefixes}, then upsert
     * {@code upserts}. A null value means "delete the key".
     */
    void apply(Collection<String> deletePrefixes, Map<String, String> upserts) throws Exception;

    /**
     * A no-op by default, and without the checked Exception of AutoCloseable, so callers need no
     * catch.
     */
    @Override
    default void close() {}
}
