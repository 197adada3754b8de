package dev.sytevel.vextent.core.vars;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SerializerTest {

    @Test
    void mapAndListRoundTrip() {
        Map<Object, Object> m = Map.of("n", 3L);
        assertEquals(Map.of("n", 3L), Serializer.decode(Serializer.encode(m)));
        List<Object> l = List.of("a:b", 2.5, true, List.of(1L));
        assertEquals(l, Serializer.decode(Serializer.encode(l)));
    }
}
