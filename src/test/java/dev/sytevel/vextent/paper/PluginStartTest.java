/*
 * Starts the plugin in a temporary folder and checks its lifecycle. The first start writes
 * config.yml and three example scripts, a script added afterward loads on reload and answers a
 * simulated join, and a console stop disables the plugin. The second test starts once only to get
 * the examples, strips their leading dash, restarts on the same folder, and expects all three to
 * load with an empty error list.
 */
package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @TempDir Path dir;

    @Test
    void enablesLoadsScriptsOnFirstTickAndStops() throws Exception {
        try (Harness h = new Harness(dir, null)) {
            assertTrue(Files.exists(dir.resolve("plugins/Vextent/config.yml")));
            Path scripts = dir.resolve("plugins/Vextent/scripts");
            // The examples arrive with a leading dash, and the reload below reports 1 loaded while
            // they are present, so dash-prefixed files are not counted as scripts.
            for (String n : new String[] {"-welcome.vxt", "-economy.vxt", "-skript-sample.sk"})
                assertTrue(Files.exists(scripts.resolve(n)), n);
            h.script("greet.vxt", "on join:\n    send \"Hi %player%!\"\n");
            assertTrue(h.console("vextent reload").contains("1 loaded"));
            assertTrue(h.console("vextent scripts").contains("greet"));
            h.console("@join Steve");
            assertTrue(h.received("Steve").contains("Hi Steve!"));
            h.server.console("stop");
            assertFalse(h.plugin.isEnabled());
        }
    }

    @Test
    void shippedExamplesLoadWithoutErrors() throws Exception {
        try (Harness h = new Harness(dir.resolve("a"), null)) {
            h.server.stop();
        }
        Path scripts = dir.resolve("a/plugins/Vextent/scripts");
        for (String n : new String[] {"welcome.vxt", "economy.vxt", "skript-sample.sk"})
            Files.move(scripts.resolve("-" + n), scripts.resolve(n));
        try (Harness h = new Harness(dir.resolve("a"), null)) {
            String out = h.console("vextent scripts");
            assertTrue(out.contains("3 scripts loaded"), out);
            assertFalse(out.contains("failing"), out);
            assertEquals("", h.console("vextent errors").replace("[Vextent] No errors.", ""));
        }
    }
}
