// Stand-in server: a plugin's plugin.yml, data folder, loader and state (the PluginMeta the API hands out).
package stubs.paper;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;

public final class Description implements PluginMeta {
    static final ThreadLocal<Description> PENDING = new ThreadLocal<>();

    final String name;
    final String version;
    final String main;
    final List<String> depend;
    final List<String> softdepend;
    final Map<?, ?> yaml;
    final File source;
    final ClassLoader loader;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    volatile boolean enabled;

    Description(Map<?, ?> yaml, File source, ClassLoader loader) {
        this.yaml = yaml;
        // The name is taken as it stands, with no character check. Bukkit accepts only letters,
        // digits, underscores, hyphens, periods and spaces, and turns spaces into underscores.
        this.name = String.valueOf(yaml.get("name"));
        // A missing version becomes an empty string, whereas Bukkit rejects a plugin.yml without a
        // version as an invalid description.
        this.version = yaml.get("version") == null ? "" : String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.depend = list(yaml.get("depend"));
        this.softdepend = list(yaml.get("softdepend"));
        this.source = source;
        this.loader = loader;
        this.dataFolder = new File("plugins", name);
        this.logger = Out.logger(name);
    }

    static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    /** Called by the JavaPlugin constructor: the description the server is instantiating, or one made up for the class. */
    public static Description claim(Class<?> pluginClass) {
        Description d = PENDING.get();
        PENDING.remove();
        if (d != null) return d;
        return new Description(Map.of("name", pluginClass.getSimpleName(), "main", pluginClass.getName()), null, pluginClass.getClassLoader());
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public boolean isEnabled() { return enabled; }
    public Map<String, PluginCommand> commands() { return commands; }

    public InputStream resource(String filename) {
        try {
            URL url = loader instanceof URLClassLoader u && source != null ? u.findResource(filename) : loader.getResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
