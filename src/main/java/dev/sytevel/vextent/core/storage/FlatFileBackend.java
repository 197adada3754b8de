package dev.sytevel.vextent.core.storage;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A backend that keeps every key/value pair in one JSON or YAML file, a flat mapping from key to
 * stored text. The whole file is read once and rewritten on every batch: written to a temporary
 * file beside it, then moved over it, so a crash never leaves half a file.
 */
public final class FlatFileBackend implements Backend {

    /** The file's format. */
    public enum Format { JSON, YAML }

    private final String id;
    private final Path file;
    private final Format format;
    /** The stored pairs, sorted so the file is stable; null until the file was read. */
    private TreeMap<String, String> data;

    public FlatFileBackend(String id, Path file, Format format) {
        this.id = id;
        this.file = file;
        this.format = format;
    }

    @Override public String id() { return id; }
    @Override public String kind() { return format == Format.JSON ? "json" : "yaml"; }

    @Override
    public synchronized Map<String, String> load() throws IOException {
        data = read();
        return new LinkedHashMap<>(data);
    }

    @Override
    public synchronized void apply(Collection<String> deletePrefixes, Map<String, String> upserts) throws IOException {
        // A file never read is read first, so its other pairs are kept; one that cannot be read
        // throws here and is left as it is.
        if (data == null) data = read();
        for (String p : deletePrefixes) {
            // The key itself and every key under it, as "p.x", but not a sibling like "px".
            data.keySet().removeIf(k -> k.equals(p) || k.startsWith(p + "."));
        }
        for (Map.Entry<String, String> e : upserts.entrySet()) {
            if (e.getValue() == null) data.remove(e.getKey());
            else data.put(e.getKey(), e.getValue());
        }
        write();
    }

    private TreeMap<String, String> read() throws IOException {
        TreeMap<String, String> out = new TreeMap<>();
        if (!Files.exists(file)) return out;
        String text = Files.readString(file, StandardCharsets.UTF_8);
        if (text.isBlank()) return out;
        Object root;
        try {
            root = format == Format.JSON ? Json.parse(text) : yaml().load(text);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        if (root == null) return out;
        if (!(root instanceof Map<?, ?> m)) throw new IOException("Cannot read " + file + ": it does not hold a mapping");
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (e.getValue() != null) out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return out;
    }

    private void write() throws IOException {
        String text = format == Format.JSON ? Json.pretty(data) + "\n" : yaml().dump(new LinkedHashMap<>(data));
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Yaml yaml() {
        LoaderOptions lo = new LoaderOptions();
        // The default limit of about 3 MB would refuse a large store.
        lo.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dop = new DumperOptions();
        dop.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new SafeConstructor(lo), new Representer(dop), dop, lo);
    }
}
