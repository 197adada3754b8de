// Stand-in for the Paper server API: a "namespace:key" identifier.
package org.bukkit;

/** A key made of a namespace and a path, written "namespace:key". */
public final class NamespacedKey {

    /** The namespace of every vanilla key. */
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /** Throws IllegalArgumentException when either part has characters a key cannot hold. */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !validNamespace(namespace)) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !validKey(key)) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /**
     * Parses "namespace:key", or a bare "key" in the minecraft namespace. Gives null when the text
     * is not a valid key, for example when it has two colons or upper-case letters.
     */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] parts = string.split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        String ns = parts.length == 2 ? parts[0] : MINECRAFT;
        String k = parts.length == 2 ? parts[1] : parts[0];
        if (ns.isEmpty()) {
            ns = MINECRAFT;
        }
        if (!validNamespace(ns) || !validKey(k)) {
            return null;
        }
        return new NamespacedKey(ns, k);
    }

    private static boolean validNamespace(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (char c : s.toCharArray()) {
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    private static boolean validKey(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (char c : s.toCharArray()) {
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-' || c == '/')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
