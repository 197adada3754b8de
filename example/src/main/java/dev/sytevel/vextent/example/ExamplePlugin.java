package dev.sytevel.vextent.example;

import dev.sytevel.vextent.core.ext.ExtensionContext;
import dev.sytevel.vextent.core.ext.ExtensionManager;
import dev.sytevel.vextent.core.ext.VextentExtension;
import dev.sytevel.vextent.core.func.Param;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;
import dev.sytevel.vextent.paper.VextentService;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Another plug-in using Vextent: it adds the effect {@code shout <text>} and the function
 * {@code twice(number)} to the language, and sets the variable {@code {example.greeting}}.
 */
public final class ExamplePlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        VextentService vextent = Bukkit.getServicesManager().load(VextentService.class);
        if (vextent == null) { getLogger().warning("Vextent is not running."); return; }
        ExtensionManager.Outcome out = vextent.registerExtension(this, new VextentExtension() {
            public String id() { return "example"; }
            public String version() { return getPluginMeta().getVersion(); }
            public void onEnable(ExtensionContext ctx) {
                ctx.effect("shout %text%", true, (f, a) ->
                        Bukkit.broadcast(Component.text(Values.toText(a[0].eval(f)).toUpperCase(Locale.ROOT) + "!")));
                ctx.function("twice", Types.NUMBER, (f, a) -> ((Number) a[0]).doubleValue() * 2, Param.of("n", Types.NUMBER));
            }
        });
        getLogger().info("Vextent extension: " + out.message());
        vextent.setVariable("example.greeting", "Hello from " + getName());
    }
}
