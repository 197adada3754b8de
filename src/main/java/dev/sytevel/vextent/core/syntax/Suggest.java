package dev.sytevel.vextent.core.syntax;

import java.util.Collection;
import java.util.Locale;

/** "Did you mean" hints for diagnostics about an unknown name, type, property or function. */
public final class Suggest {

    private Suggest() {
    }

    /**
     * The known word closest to {@code word}, as a hint sentence like "Did you mean 'set'?", or
     * {@code null} when no known word is close. Case is ignored, and the answer does not depend on
     * the order of {@code known}: among equally close words the alphabetically first one wins.
     */
    public static String hint(String word, Collection<String> known) {
        if (word == null || known == null) return null;
        String w = word.strip().toLowerCase(Locale.ROOT);
        if (w.isEmpty()) return null;
        // A longer word may differ in more places: 1 edit up to 4 letters, 2 up to 8, then 3.
        int limit = w.length() <= 4 ? 1 : w.length() <= 8 ? 2 : 3;
        String best = null;
        int bestDist = Integer.MAX_VALUE;
        for (String k : known) {
            if (k == null || k.isEmpty()) continue;
            int d = distance(w, k.toLowerCase(Locale.ROOT));
            if (d > limit) continue;
            if (d < bestDist || (d == bestDist && k.compareTo(best) < 0)) {
                best = k;
                bestDist = d;
            }
        }
        return best == null ? null : "Did you mean '" + best + "'?";
    }

    /** Edit distance counting an insertion, a deletion, a change or a swap of two neighbours as one. */
    static int distance(String a, String b) {
        int n = a.length(), m = b.length();
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) d[i][0] = i;
        for (int j = 0; j <= m; j++) d[0][j] = j;
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int v = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    v = Math.min(v, d[i - 2][j - 2] + 1);
                }
                d[i][j] = v;
            }
        }
        return d[n][m];
    }
}
