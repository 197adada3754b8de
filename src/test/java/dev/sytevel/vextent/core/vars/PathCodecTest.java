package dev.sytevel.vextent.core.vars;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PathCodecTest {

    @Test
    void roundTrip() {
        String[][] paths = {{"a"}, {"ip", "10.0.0.1"}, {"p", "1.5", "%2E", ""}, {"x.", ".y", "%"}};
        for (String[] p : paths) {
            String key = PathCodec.encode(p);
            assertArrayEquals(p, PathCodec.decode(key), key);
        }
        assertArrayEquals(new String[]{"a%zz", "b%2"}, PathCodec.decode("a%zz.b%2"));
    }

    @Test
    void keyUnderAnotherExactlyWhenPathIs() {
        String parent = PathCodec.encode(new String[]{"a", "b.c"});
        assertTrue(under(PathCodec.encode(new String[]{"a", "b.c", "d"}), parent));
        assertTrue(under(parent, parent));
        assertFalse(under(PathCodec.encode(new String[]{"a", "b", "c"}), parent));
        assertFalse(under(PathCodec.encode(new String[]{"a", "b.cd"}), parent));
    }

    private static boolean under(String key, String prefix) {
        return key.equals(prefix) || key.startsWith(prefix + ".");
    }
}
