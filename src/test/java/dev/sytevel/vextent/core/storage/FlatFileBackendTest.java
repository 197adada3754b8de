package dev.sytevel.vextent.core.storage;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FlatFileBackendTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(FlatFileBackend.Format.class)
    void loadApplyReload(FlatFileBackend.Format format) throws Exception {
        Path file = dir.resolve("vars." + format);
        FlatFileBackend b = new FlatFileBackend("vars", file, format);
        assertEquals(Map.of(), b.load());
        b.apply(List.of(), Map.of("a", "l:1", "a.x", "s:true", "a.y.z", "s:two: words", "ab", "d:1.5", "c", "b:true"));
        Map<String, String> up = new HashMap<>();
        up.put("c", null);
        up.put("d", "s:new");
        b.apply(List.of("a"), up);

        Map<String, String> back = new FlatFileBackend("vars", file, format).load();
        assertEquals(Map.of("ab", "d:1.5", "d", "s:new"), back);
    }

    @ParameterizedTest
    @EnumSource(FlatFileBackend.Format.class)
    void unreadableFileIsNotOverwritten(FlatFileBackend.Format format) throws Exception {
        Path file = dir.resolve("bad." + format);
        Files.writeString(file, "[\"not\", \"a mapping\"]");
        FlatFileBackend b = new FlatFileBackend("bad", file, format);
        assertThrows(Exception.class, b::load);
        assertThrows(Exception.class, () -> b.apply(List.of(), Map.of("k", "s:v")));
        assertEquals("[\"not\", \"a mapping\"]", Files.readString(file));
    }
}
