package dev.sytevel.vextent.core.ext;

/**
 * Compatibility predicate for the Vextent extension API. An extension declares the
 * API version it was written against, which is checked against this one.
 */
public final class VextentApi {

    /** The current API version. */
    public static final String VERSION = "1.0";

    private VextentApi() {
    }

    /**
     * Compatible when the major versions match and the requested minor is not newer
     * than this API's. A malformed value is treated as incompatible.
     *
     * @param requested the extension's declared API version
     * @return {@code true} if it can run on this API
     */
    public static boolean compatible(String requested) {
        try {
            // The version is split at dots, and any part after the minor one is ignored. "1" reads
            // as minor 0.
            String[] r = requested.strip().split("\\.");
            String[] c = VERSION.split("\\.");
            int rMajor = Integer.parseInt(r[0]);
            int rMinor = r.length > 1 ? Integer.parseInt(r[1]) : 0;
            // Against "1.0", the value "1" or "1.0" passes, while "1.1" and "2.0" fail.
            return rMajor == Integer.parseInt(c[0]) && rMinor <= Integer.parseInt(c[1]);
        } catch (RuntimeException ex) {
            // A null, blank or non-numeric value throws here and counts as incompatible.
            return false;
        }
    }
}
