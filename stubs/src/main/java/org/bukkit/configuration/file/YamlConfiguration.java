// Stand-in for the Bukkit API: a file configuration in YAML, read and written with SnakeYAML
// (block style, unicode kept readable).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /**
     * Bukkit logs load failures to the server logger, while this stub uses a logger of its own.
     */
    private static final Logger LOG = Logger.getLogger("YamlConfiguration");

    private static Yaml yaml() {
        LoaderOptions lo = new LoaderOptions();
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setAllowUnicode(true);
        dump.setWidth(4096);
        return new Yaml(new SafeConstructor(lo), new Representer(dump), dump, lo);
    }

    @Override
    public String saveToString() {
        StringBuilder sb = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            sb.append('\n');
        }
        Map<String, Object> values = toPlainMap();
        if (!values.isEmpty()) {
            sb.append(yaml().dump(values));
        }
        return sb.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        // Unlike Bukkit, a leading comment in the text is not read back into options().header(),
        // so saving again does not write it unless the header was set.
        map.clear();
        if (data == null) {
            return;
        }
        if (!(data instanceof Map<?, ?> m)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (Map.Entry<?, ?> e : m.entrySet()) {
            set(String.valueOf(e.getKey()), e.getValue());
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException e) {
            // A missing file gives an empty configuration.
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
