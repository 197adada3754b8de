package dev.sytevel.vextent.core.storage;

import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.Pos;
import dev.sytevel.vextent.core.error.VextentException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/** Construct a {@link Backend} from a database declaration's kind + options. */
public final class BackendFactory {
    private BackendFactory() {}

    /**
     * Resolve a relative file *within* {@code base} and reject anything that escapes it. This is a
     * security boundary: a script must never be able to read or write outside the Vextent data
     * folder by name alone (e.g. {@code file "../../ops.json"}, or an absolute path).
     */
    public static Path safe(Path base, String file, Pos pos) {
        // A relative file resolves under base. An absolute file replaces base entirely and is then
        // rejected.
        Path resolved = base.resolve(file).normalize();
        // Path.startsWith compares whole name elements, so a sibling such as "data2" does not pass
        // for base "data". The check depends on base being absolute and normalised, as create
        // makes it.
        if (!resolved.startsWith(base)) {
            throw new VextentException(ErrorCategory.SECURITY,
                    "Database file '" + file + "' is outside the Vextent data folder", pos,
                    "Use a relative file name such as \"players.db\".", null);
        }
        return resolved;
    }

    /** Create the file's missing parent folder, or explain why we can't. */
    private static void parent(Path resolved, String name, Pos pos) {
        try {
            // The parent is never null here because the path lies under base. Existing folders are
            // not an error.
            Files.createDirectories(resolved.getParent());
        } catch (IOException e) {
            throw new VextentException(ErrorCategory.STORAGE,
                    "Cannot create folder for database '" + name + "': " + e.getMessage(), pos, null, null);
        }
    }

    /** @return the backend, or {@code null} for {@code memory}. */
    public static Backend create(String name, String type, Map<String, String> o, Path base, Pos pos) {
        // Normalised once here so every safe() check compares against the same canonical base.
        base = base.toAbsolutePath().normalize();
        return switch (type.toLowerCase(Locale.ROOT)) {
            // Callers must handle null as "no backend".
            case "memory" -> null;
            case "sqlite" -> {
                Path f = safe(base, o.getOrDefault("file", name + ".db"), pos);
                parent(f, name, pos);
                yield new JdbcBackend(name, "sqlite", "jdbc:sqlite:" + f, null, null,
                        o.getOrDefault("table", "vextent_" + name));
            }
            case "mysql", "mariadb" -> {
                String t = type.toLowerCase(Locale.ROOT);
                String url = "jdbc:" + t + "://" + o.getOrDefault("host", "localhost") + ":"
                        + o.getOrDefault("port", "3306") + "/" + o.getOrDefault("database", name);
                yield new JdbcBackend(name, t, url, o.get("user"), o.get("password"),
                        o.getOrDefault("table", "vextent_" + name));
            }
            case "json", "yaml" -> {
                boolean json = type.equalsIgnoreCase("json");
                Path f = safe(base, o.getOrDefault("file", name + (json ? ".json" : ".yml")), pos);
                parent(f, name, pos);
                yield new FlatFileBackend(name, f, json ? FlatFileBackend.Format.JSON : FlatFileBackend.Format.YAML);
            }
            default -> throw new VextentException(ErrorCategory.STORAGE,
                    "Unknown database type '" + type + "'", pos,
                    "Use one of: memory, sqlite, mysql, mariadb, json, yaml", null);
        };
    }
}
