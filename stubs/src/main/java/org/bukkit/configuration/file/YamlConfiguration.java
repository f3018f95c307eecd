// Stand-in for the Paper API's YamlConfiguration: only what the plugin calls (over snakeyaml).
package org.bukkit.configuration.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;
import stubs.paper.Out;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(4096);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public YamlConfigurationOptions options() { return options; }

    @Override
    public String saveToString() {
        StringBuilder sb = new StringBuilder();
        for (String line : options.getHeader()) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (!options.getHeader().isEmpty()) sb.append('\n');
        String body = yaml().dump(toPlainMap());
        if (!body.equals("{}\n")) sb.append(body);
        return sb.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        map.clear();
        if (data != null) fill((Map<?, ?>) data);
        List<String> header = new ArrayList<>();
        // Only the leading comment lines are kept here, as the header; Bukkit can also keep
        // comments attached to keys when comment parsing is on.
        for (String line : contents.split("\r?\n", -1)) {
            if (!line.startsWith("#")) break;
            header.add(line.startsWith("# ") ? line.substring(2) : line.substring(1));
        }
        options.setHeader(header);
    }

    /** Reads a file; a missing or unreadable one gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (Exception ex) {
            Out.log("SEVERE", null, "Cannot load " + file + ": " + ex.getMessage());
        }
        return config;
    }
}
