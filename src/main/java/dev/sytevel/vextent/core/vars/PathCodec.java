package dev.sytevel.vextent.core.vars;

/**
 * Turns a variable path into the key a backend stores it under, and back.
 *
 * <p>Segments are joined by ".". A "." inside a segment is written "%2E" and a "%" is written
 * "%25", so the only dots in a key are the separators. That keeps two rules: decoding gives the
 * path back, and a key lies under another key exactly when it starts with that key and a ".".
 */
public final class PathCodec {

    private PathCodec() {
    }

    /** The key of a path, e.g. {"ip", "10.0.0.1"} gives "ip.10%2E0%2E0%2E1". */
    public static String encode(String[] path) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.length; i++) {
            if (i > 0) sb.append('.');
            String s = path[i];
            for (int j = 0; j < s.length(); j++) {
                char c = s.charAt(j);
                if (c == '%') sb.append("%25");
                else if (c == '.') sb.append("%2E");
                else sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The path of a key. Never throws: a "%" that starts no known escape is kept as it is. */
    public static String[] decode(String key) {
        String[] parts = key.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            if (s.indexOf('%') < 0) continue;
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < s.length(); j++) {
                char c = s.charAt(j);
                if (c == '%' && j + 2 < s.length() && s.charAt(j + 1) == '2') {
                    char e = Character.toUpperCase(s.charAt(j + 2));
                    if (e == '5') { sb.append('%'); j += 2; continue; }
                    if (e == 'E') { sb.append('.'); j += 2; continue; }
                }
                sb.append(c);
            }
            parts[i] = sb.toString();
        }
        return parts;
    }
}
