/*
 * Tests VextentService as found through Bukkit's services manager, and extensions that add types,
 * syntax, functions and events. Addon is a real plug-in loaded by addAddon from a description
 * string, and its onEnable registers the extension built by ext. USES is a script that relies on
 * every piece of that syntax, so it is listed as failing until the extension arrives. Later tests
 * refuse bad registrations, unregister by id and disable the owning plug-in, after which the
 * syntax and the gadget type are gone.
 */
package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sytevel.vextent.core.ext.ExtensionContext;
import dev.sytevel.vextent.core.ext.ExtensionManager;
import dev.sytevel.vextent.core.ext.VextentExtension;
import dev.sytevel.vextent.core.func.Param;
import dev.sytevel.vextent.core.syntax.EventDef;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.nio.file.Path;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceTest {

    @TempDir Path dir;

    /** A plug-in of the test's own: registers the extension "addon" through the service. */
    public static final class Addon extends JavaPlugin {
        @Override
        public void onEnable() {
            Bukkit.getServicesManager().load(VextentService.class).registerExtension(this, ext("addon", "1.0"));
        }
    }

    /**
     * Runtime value of the extension's gadget type.
     */
    public record Gadget(String name) {}

    /**
     * The id and required API vary per test while the version stays 2.5, which the extension
     * listing shows.
     */
    static VextentExtension ext(String id, String api) {
        return new VextentExtension() {
            public String id() { return id; }
            public String version() { return "2.5"; }
            public String apiVersion() { return api; }
            public void onEnable(ExtensionContext c) {
                // Only text converts; any other value gives null, so "gear" as a command argument
                // becomes Gadget("gear").
                Type gadget = c.type(new Type("gadget", "gadgets", Gadget.class).converter(v -> v instanceof String s ? new Gadget(s) : null));
                c.effect("addon say %text%", true, (f, a) -> Bukkit.broadcast(Component.text("addon: " + Values.toText(a[0].eval(f)))));
                c.condition("%number% is lucky", (f, a) -> ((Number) a[0].eval(f)).intValue() == 7);
                c.expression("lucky number", Types.NUMBER, (f, a) -> 7);
                c.function("triple", Types.NUMBER, (f, a) -> ((Number) a[0]).doubleValue() * 3, Param.of("n", Types.NUMBER));
                c.global("addon greeting", Types.TEXT, f -> "howdy");
                // power is the name's length as a long, so the gadget "gear" has power 4.
                c.property("power", Gadget.class, Types.INTEGER, g -> (long) ((Gadget) g).name().length());
                c.event(new EventDef("addon.join", PlayerJoinEvent.class, "addon join")
                        .value("player", PaperTypes.PLAYER, e -> ((PlayerJoinEvent) e).getPlayer()));
            }
        };
    }

    /**
     * lucky number is 7 and 7 is lucky, so /gizmo gear prints power 4, triple 21 (7 * 3) and
     * howdy.
     */
    static final String USES = """
            command /gizmo <g: gadget>:
                trigger:
                    if lucky number is lucky:
                        addon say "power %power of g% triple %triple(lucky number)% %addon greeting%"
            on addon join:
                addon say "joined %player%"
            """;

    /**
     * The description depends on Vextent, and enablePlugins runs Addon.onEnable, which registers
     * the extension. The plug-in is returned so a test can register more under it or disable it.
     */
    private static Plugin addAddon(Harness h) {
        Plugin p = h.server.loadPlugin(ServiceTest.class.getClassLoader(),
                "name: TestAddon\nmain: dev.sytevel.vextent.paper.ServiceTest$Addon\nversion: 1.0\ndepend: [Vextent]\n");
        h.server.enablePlugins();
        return p;
    }

    @Test
    void serviceReadsAndSetsVariablesFiresCustomEventsReloadsAndIsWithdrawn() throws Exception {
        try (Harness h = new Harness(dir, null, "s.vxt", """
                on load:
                    set {from.script} to 7
                on custom event "ping":
                    broadcast "ping %data.n% %{svc.val}%"
                """)) {
            VextentService v = Bukkit.getServicesManager().load(VextentService.class);
            assertEquals("1.0", v.apiVersion());
            // The service matches names regardless of case: From.Script reads {from.script}, and
            // Svc.Val is later read back as svc.val.
            assertEquals(7L, ((Number) v.getVariable("From.Script")).longValue());
            v.setVariable("Svc.Val", "set-by-service");
            v.callCustomEvent("ping", Map.of("n", 1L));
            assertTrue(h.server.consoleReceived().contains("ping 1 set-by-service"), h.server.consoleReceived().toString());
            // A custom event fired from another thread is not run on that thread; its broadcast
            // appears only after the next server tick.
            Thread t = new Thread(() -> v.callCustomEvent("ping", Map.of("n", 2L)));
            t.start();
            t.join();
            assertFalse(h.server.consoleReceived().contains("ping 2 set-by-service"));
            h.server.tick();
            assertTrue(h.server.consoleReceived().contains("ping 2 set-by-service"));
            h.script("later.vxt", "on load:\n    set {later} to \"yes\"\n");
            v.reloadScripts();
            assertEquals("yes", v.getVariable("later"));
            // Stopping the server withdraws the service, so a lookup returns null.
            h.server.stop();
            assertNull(Bukkit.getServicesManager().load(VextentService.class));
        }
        // A new harness on the same folder with no scripts still reads the value the service set.
        try (Harness h = new Harness(dir, null)) {
            assertEquals("set-by-service", Bukkit.getServicesManager().load(VextentService.class).getVariable("svc.val"));
        }
    }

    @Test
    void extensionSyntaxLetsAFailedScriptLoadAndIsListed() throws Exception {
        try (Harness h = new Harness(dir, null, "uses.vxt", USES)) {
            assertTrue(h.console("vextent scripts").contains("failing"));
            addAddon(h);
            // Registering the extension is expected to load the failed script without a manual
            // reload; until polls for the failure list to empty.
            assertTrue(h.until(() -> h.plugin.scripts.failures().isEmpty()), h.console("vextent errors"));
            assertTrue(h.console("gizmo gear").contains("addon: power 4 triple 21 howdy"));
            h.server.join("Steve");
            h.server.tick();
            assertTrue(h.server.consoleReceived().contains("addon: joined Steve"));
            // The listing shows the id, the extension's own version 2.5, the API it asked for and
            // the plug-in from the description.
            assertTrue(h.console("vextent extensions").contains("addon 2.5 (API 1.0, from TestAddon)"));
        }
    }

    @Test
    void registerRefusesBadIdsAndApisAndRemovalTakesTheSyntaxAway() throws Exception {
        try (Harness h = new Harness(dir, null)) {
            Plugin addon = addAddon(h);
            VextentService v = Bukkit.getServicesManager().load(VextentService.class);
            ExtensionManager.Outcome bad = v.registerExtension(addon, ext("no spaces", "1.0"));
            // The message shows the id rule: 1 to 32 characters from a-z, 0-9, '_' and '-'.
            assertEquals("Extension id 'no spaces' must be 1-32 characters of a-z, 0-9, '_' or '-'", bad.message());
            ExtensionManager.Outcome dup = v.registerExtension(addon, ext("Addon", "1.0"));
            // "Addon" collides with the registered "addon", so ids are compared without case.
            assertEquals("An extension with id 'addon' is already registered", dup.message());
            ExtensionManager.Outcome api = v.registerExtension(addon, ext("newer", "1.1"));
            // Requiring API 1.1 is refused because this server provides 1.0.
            assertEquals("Extension 'newer' needs Vextent API 1.1 but this server provides 1.0", api.message());
            assertFalse(bad.ok() || dup.ok() || api.ok());
            assertTrue(h.console("vextent extensions").contains("1 extension"));

            // Unregistering ignores case; the second call returns false because the extension is
            // already gone.
            assertTrue(v.unregisterExtension("ADDON"));
            assertFalse(v.unregisterExtension("addon"));
            h.script("more.vxt", "on load:\n    addon say \"more\"\n");
            assertTrue(h.console("vextent reload").contains("1 failed"));
            // An API of "1" is accepted against the server's 1.0, and the script that failed
            // without addon say is awaited until it loads.
            assertTrue(v.registerExtension(addon, ext("addon", "1")).ok());
            h.until(() -> h.plugin.scripts.failures().isEmpty());

            // Disabling the owning plug-in drops its extension, so a script using addon say fails
            // again and the gadget type is no longer known.
            h.server.getPluginManager().disablePlugin(addon);
            assertTrue(h.console("vextent extensions").contains("0 extensions"));
            h.script("more.vxt", "on load:\n    addon say \"again\"\n");
            assertTrue(h.console("vextent reload").contains("1 failed"));
            assertNull(Types.byName("gadget"));
        }
    }
}
