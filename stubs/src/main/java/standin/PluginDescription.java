// Stand-in for the Paper server API: what a plug-in's plugin.yml says, read with SnakeYAML.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The name, main class, version, {@code depend} list and commands of a plug-in. */
public final class PluginDescription implements PluginMeta {

    /** One entry under {@code commands:}. */
    public record CommandInfo(String name, String description, String usage, List<String> aliases, String permission) {
    }

    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<CommandInfo> commands;

    public PluginDescription(String name, String main, String version, List<String> depend, List<CommandInfo> commands) {
        this.name = name;
        this.main = main;
        this.version = version;
        this.depend = List.copyOf(depend);
        this.commands = List.copyOf(commands);
    }

    /** Reads plugin.yml text; {@code name} and {@code main} are required. */
    public static PluginDescription parse(String yaml) {
        Object top = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        if (!(top instanceof Map<?, ?> m)) throw new IllegalArgumentException("plugin.yml is not a map");
        String name = text(m.get("name"));
        String main = text(m.get("main"));
        // Only a blank name is rejected here, whereas Bukkit also throws when the name has
        // characters outside letters, digits, spaces, underscores, dots and hyphens.
        if (name == null || name.isBlank()) throw new IllegalArgumentException("plugin.yml has no name");
        if (main == null || main.isBlank()) throw new IllegalArgumentException("plugin.yml of " + name + " has no main");
        String version = text(m.get("version"));
        List<CommandInfo> commands = new ArrayList<>();
        if (m.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<?, ?> c = e.getValue() instanceof Map<?, ?> cm ? cm : Map.of();
                commands.add(new CommandInfo(String.valueOf(e.getKey()), text(c.get("description")),
                        text(c.get("usage")), list(c.get("aliases")), text(c.get("permission"))));
            }
        }
        // A missing version becomes an empty string here, while Bukkit rejects a plugin.yml that
        // has no version.
        return new PluginDescription(name, main, version == null ? "" : version, list(m.get("depend")), commands);
    }

    private static String text(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /** A YAML list, or a single value as a one-element list. */
    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) {
            for (Object x : l) if (x != null) out.add(String.valueOf(x));
        } else if (o != null) {
            out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMainClass() {
        return main;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public List<String> getPluginDependencies() {
        return depend;
    }

    public List<CommandInfo> getCommands() {
        return commands;
    }
}
