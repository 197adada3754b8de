package dev.sytevel.vextent.core.storage;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonTest {

    @Test
    void nestedRoundTrip() {
        String text = "{\"a\":[1,2.5,true,null],\"b\":{\"c\":\"x\\\"y\\n\"},\"big\":12345678901234567890}";
        Object v = Json.parse(text);
        Map<?, ?> m = (Map<?, ?>) v;
        assertEquals(List.of(1L, 2.5, true), ((List<?>) m.get("a")).subList(0, 3));
        assertEquals(Double.class, m.get("big").getClass());
        assertEquals("x\"y\n", ((Map<?, ?>) m.get("b")).get("c"));
        assertEquals(v, Json.parse(Json.stringify(v)));
        assertEquals(v, Json.parse(Json.pretty(v)));
    }

    @Test
    void scriptValuesPrint() {
        Map<Object, Object> m = new LinkedHashMap<>();
        m.put(2L, 5.0);
        m.put("f", 0.5);
        m.put("s", new java.util.LinkedHashSet<>(List.of(1L)));
        assertEquals("{\"2\":5,\"f\":0.5,\"s\":[1]}", Json.stringify(m));
        assertEquals("{\n  \"a\": []\n}", Json.pretty(Map.of("a", List.of())));
    }

    @Test
    void malformedTextThrows() {
        for (String bad : new String[]{"{\"a\":1", "[1,]", "01", "tru", "\"x", "1 2", ""}) {
            assertThrows(Json.ParseException.class, () -> Json.parse(bad), bad);
        }
    }
}
