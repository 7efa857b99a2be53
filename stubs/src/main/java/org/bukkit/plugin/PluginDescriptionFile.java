// Stand-in for the Bukkit API: the contents of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads plugin.yml. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        name = str(map.get("name"));
        version = str(map.get("version"));
        main = str(map.get("main"));
        // Only name and main are required here; Bukkit also requires a version and checks which
        // characters the name uses.
        if (name == null || main == null) throw new InvalidDescriptionException("plugin.yml needs name and main");
        commands = sections(map.get("commands"));
        permissions = sections(map.get("permissions"));
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    /** A yaml value that may be a single string or a list, as strings. */
    public static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object e : l) out.add(String.valueOf(e));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sections(Object o) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Map<String, Object> v = e.getValue() instanceof Map<?, ?> vm ? (Map<String, Object>) vm : new LinkedHashMap<>();
                out.put(String.valueOf(e.getKey()), v);
            }
        }
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    /** Declared permissions: node -> its section (default, description, children). */
    public Map<String, Map<String, Object>> getPermissionSections() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
