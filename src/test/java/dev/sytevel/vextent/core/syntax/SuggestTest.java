package dev.sytevel.vextent.core.syntax;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SuggestTest {

    @Test
    void nearWordIsSuggestedWhateverTheOrder() {
        assertEquals("Did you mean 'Player'?", Suggest.hint("playr", List.of("world", "Player", "plays")));
        assertEquals(Suggest.hint("plai", List.of("plan", "play")), Suggest.hint("plai", List.of("play", "plan")));
    }

    @Test
    void farWordGivesNull() {
        assertNull(Suggest.hint("banana", List.of("set", "loop", "broadcast")));
    }
}
