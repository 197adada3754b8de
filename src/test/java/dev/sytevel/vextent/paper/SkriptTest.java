/*
 * Checks Skript-style .sk files in three ways: loaded directly with a warning for one unsupported
 * line, converted by vextent convert into .vxt files carrying notes, and ignored when Skript
 * compatibility is off. The direct load and the converted file go through the same play checks, so
 * both must behave alike for a player.
 */
package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkriptTest {

    @TempDir Path dir;

    /** Options, a variables section, a ":: type" function, `arg 1` / `arg-2`, an event and one unsupported line. */
    static final String SK = """
            options:
                prefix: &a[Demo]

            variables:
                {demo.count} = 5

            function twice(n: number) :: number:
                return n * 2

            command /demo <text> <integer>:
                trigger:
                    add 1 to {demo.count}
                    set {_name} to arg 1
                    send "{@prefix} %{_name}% %twice(arg-2)% count %{demo.count}%" to player
                    play the totem animation to player
                    send "after" to player

            on join:
                chance of 100%:
                    send "{@prefix} welcome %player%" to player
            """;

    /** Joins Steve, runs the command as him and checks what he was sent. */
    private static void play(Harness h) {
        h.console("@join Steve");
        assertTrue(h.received("Steve").contains("[Demo] welcome Steve"), h.received("Steve"));
        h.console("@as Steve demo bob 21");
        String got = h.received("Steve");
        // demo bob 21 sets {_name} to bob and twice(21) gives 42, while {demo.count} rises from
        // its default 5 to 6.
        assertTrue(got.contains("[Demo] bob 42 count 6"), got);
        // "after" follows the unsupported line, so that line did not stop the trigger.
        assertTrue(got.contains("after"), got);
    }

    @Test
    void skFileLoadsLenientlyAndRuns() throws Exception {
        try (Harness h = new Harness(dir, null, "demo.sk", SK)) {
            String list = h.console("vextent scripts");
            // A .sk script is listed with the skript tag.
            assertTrue(list.contains("demo (skript)"), list);
            assertTrue(String.join("\n", h.server.output()).contains("Unknown expression 'play the totem animation to player'"));
            play(h);
        }
    }

    @Test
    void convertWritesVxtWithNotesThatLoadsAndRuns() throws Exception {
        try (Harness h = new Harness(dir, null)) {
            Files.createDirectories(dir.resolve("sk"));
            Files.writeString(dir.resolve("sk/demo.sk"), SK);
            Files.writeString(dir.resolve("sk/plain.sk"), "command /hi:\n    trigger:\n        send \"hi\" to player\n");
            String out = h.console("vextent convert sk/demo.sk");
            // The only line needing manual work is the totem animation line.
            assertTrue(out.contains("Converted demo.sk -> converted/demo.vxt (1 lines need manual work"), out);
            assertTrue(out.contains("0 clean, 1 need review"), out);
            String vxt = Files.readString(dir.resolve("plugins/Vextent/converted/demo.vxt"));
            // The unconverted line becomes two comment lines, the reason and then the original
            // text.
            assertTrue(vxt.contains("""
                            # [vextent] not converted: Unknown expression 'play the totem animation to player'
                            # play the totem animation to player
                    """), vxt);
            // The ":: number" return type becomes "-> number" and "arg 1" becomes "arg-1".
            assertTrue(vxt.contains("function twice(n: number) -> number:") && vxt.contains("set {_name} to arg-1"), vxt);

            // Converting the folder handles both files: plain.sk converts cleanly and demo.sk
            // needs review.
            out = h.console("vextent convert sk");
            assertTrue(out.contains("Converted plain.sk -> converted/plain.vxt") && out.contains("1 clean, 1 need review"), out);
            assertTrue(h.console("vextent convert sk/none.sk").contains("Not found: sk/none.sk"));
            Files.writeString(dir.resolve("sk/loops.sk"), "on join:\n    loop 2 times:\n        loop 2 times:\n            exit 2 loops\n");
            out = h.console("vextent convert sk/loops.sk");
            assertTrue(out.contains("line 4: 'exit 2 loops' exits only the innermost loop"), out);

            // The converted text, placed among the scripts, must load without errors and give the
            // same player results.
            h.script("demo.vxt", vxt);
            assertTrue(h.console("vextent reload").contains("1 loaded"));
            assertTrue(h.console("vextent errors").contains("No errors."));
            play(h);
        }
    }

    @Test
    void skFilesAreIgnoredWhenCompatibilityIsOff() throws Exception {
        // With Skript compatibility off, the .sk file is not loaded, so no welcome reaches Steve.
        try (Harness h = new Harness(dir, "compatibility:\n  skript: false\n", "demo.sk", SK)) {
            assertTrue(h.console("vextent scripts").contains("0 scripts loaded"));
            h.console("@join Steve");
            assertFalse(h.received("Steve").contains("welcome"));
        }
    }
}
