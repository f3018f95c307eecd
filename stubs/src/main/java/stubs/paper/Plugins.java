// Stand-in server's plugin manager and services manager: loads plugins by plugin.yml, enables them, dispatches events.
package stubs.paper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;
import java.util.logging.Level;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class Plugins implements PluginManager, ServicesManager {
    static final List<String> BUILT_IN = List.of("LuckPerms", "Vault", "Votifier");

    private final StandInServer server;
    final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    /** Declared permission (lower case) to its default: true, false, op or notop. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong order = new AtomicLong();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new ConcurrentHashMap<>();

    private record Registration(Class<?> type, EventPriority priority, boolean ignoreCancelled,
                                Listener listener, EventExecutor executor, Plugin plugin, long order) {}

    Plugins(StandInServer server) { this.server = server; }

    // ---------------------------------------------------------------- loading

    void loadAll() {
        List<Description> found = new ArrayList<>();
        ClassLoader own = StandInServer.class.getClassLoader();
        Set<String> without = new HashSet<>();
        for (String s : System.getProperty("standin.without", "").split(",")) without.add(s.trim().toLowerCase(Locale.ROOT));
        for (String name : BUILT_IN) {
            if (without.contains(name.toLowerCase(Locale.ROOT))) continue;
            URL url = own.getResource("standin-plugins/" + name + ".yml");
            if (url == null) continue;
            try (InputStream in = url.openStream()) {
                found.add(new Description(new Yaml().load(in), null, own));
            } catch (Exception e) {
                Out.severe("Could not read standin-plugins/" + name + ".yml", e);
            }
        }
        File[] jars = new File("plugins").listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar)) {
                    var entry = jf.getJarEntry("plugin.yml");
                    if (entry == null) throw new IllegalStateException("Jar does not contain plugin.yml");
                    Map<?, ?> yaml;
                    try (InputStream in = jf.getInputStream(entry)) {
                        yaml = new Yaml().load(in);
                    }
                    if (yaml == null || yaml.get("name") == null || yaml.get("main") == null) throw new IllegalStateException("plugin.yml needs name and main");
                    found.add(new Description(yaml, jar, new URLClassLoader(new URL[]{jar.toURI().toURL()}, own)));
                } catch (Exception e) {
                    Out.severe("Could not load '" + jar.getPath() + "' in folder 'plugins'", e);
                }
            }
        }
        for (Description d : order(found)) instantiate(d);
    }

    /** Built-ins first, then jars; each after the plugins it depends on (hard or soft). A missing hard dependency drops the plugin. */
    private static List<Description> order(List<Description> found) {
        Map<String, Description> byName = new LinkedHashMap<>();
        for (Description d : found) {
            if (byName.putIfAbsent(d.name.toLowerCase(Locale.ROOT), d) != null) Out.log("SEVERE", null, "Ambiguous plugin name '" + d.name + "'; ignoring " + d.source);
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Description d : List.copyOf(byName.values())) {
                for (String dep : d.depend) {
                    if (!byName.containsKey(dep.toLowerCase(Locale.ROOT))) {
                        Out.log("SEVERE", null, "Could not load '" + (d.source == null ? d.name : d.source.getPath()) + "': unknown dependency " + dep);
                        byName.remove(d.name.toLowerCase(Locale.ROOT));
                        changed = true;
                        break;
                    }
                }
            }
        }
        List<Description> out = new ArrayList<>();
        List<Description> left = new ArrayList<>(byName.values());
        while (!left.isEmpty()) {
            Description next = null;
            for (Description d : left) {
                boolean ready = true;
                for (String dep : concat(d.depend, d.softdepend)) {
                    Description other = byName.get(dep.toLowerCase(Locale.ROOT));
                    if (other != null && other != d && !out.contains(other)) ready = false;
                }
                if (ready) {
                    next = d;
                    break;
                }
            }
            if (next == null) {
                next = left.get(0);
                Out.log("WARNING", null, "Circular dependencies around " + next.name + "; loading it anyway");
            }
            out.add(next);
            left.remove(next);
        }
        return out;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    private void instantiate(Description d) {
        JavaPlugin plugin;
        try {
            Description.PENDING.set(d);
            Class<?> main = Class.forName(d.main, true, d.loader);
            plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            Out.severe("Could not load plugin " + d.name + " (main class " + d.main + ")", e instanceof InvocationTargetException i ? i.getCause() : e);
            return;
        } finally {
            Description.PENDING.remove();
        }
        if (d.yaml.get("commands") instanceof Map<?, ?> commands) {
            for (Map.Entry<?, ?> e : commands.entrySet()) {
                String name = String.valueOf(e.getKey());
                PluginCommand c = new PluginCommand(name, plugin) {};
                if (e.getValue() instanceof Map<?, ?> spec) {
                    if (spec.get("description") != null) c.setDescription(String.valueOf(spec.get("description")));
                    if (spec.get("usage") != null) c.setUsage(String.valueOf(spec.get("usage")));
                    if (spec.get("aliases") != null) c.setAliases(Description.list(spec.get("aliases")));
                    if (spec.get("permission") != null) c.setPermission(String.valueOf(spec.get("permission")));
                    if (spec.get("permission-message") != null) c.setPermissionMessage(String.valueOf(spec.get("permission-message")));
                }
                d.commands().put(name.toLowerCase(Locale.ROOT), c);
            }
        }
        if (d.yaml.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> spec ? spec.get("default") : null;
                // A permission declared again by a later plugin silently overwrites the earlier
                // default here. The real server refuses to register the same permission twice and
                // logs the attempt.
                permissionDefaults.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), parseDefault(def));
            }
        }
        plugins.add(plugin);
    }

    private static String parseDefault(Object def) {
        String s = def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "");
        return switch (s) {
            case "true" -> "true";
            case "false" -> "false";
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> "notop";
            // An unrecognised default falls back to op here, whereas Bukkit rejects the permission
            // declaration with an IllegalArgumentException.
            default -> "op";
        };
    }

    /** Console and ops have every permission; other players those declared with default true or not op. */
    boolean hasPermission(CommandSender sender, String permission) {
        // Ops pass every check, even for a permission declared as default not op. Bukkit's not-op
        // default gives false to operators.
        if (sender.isOp()) return true;
        String def = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        return "true".equals(def) || "notop".equals(def);
    }

    void loadPhase() {
        for (JavaPlugin p : plugins) {
            p.getLogger().info("Loading server plugin " + p.getName() + " v" + p.getPluginMeta().getVersion());
            try {
                p.onLoad();
            } catch (Throwable e) {
                Out.severe("Error initializing " + p.getName() + " (Is it up to date?)", e);
            }
        }
    }

    void enable(JavaPlugin p) {
        Description d = (Description) p.getPluginMeta();
        if (d.enabled) return;
        for (PluginCommand c : d.commands().values()) server.commands.register(p.getName(), c, false);
        p.getLogger().info("Enabling " + p.getName() + " v" + d.getVersion());
        // No PluginEnableEvent is called once onEnable has run, unlike the real server.
        d.enabled = true;
        try {
            p.onEnable();
        } catch (Throwable e) {
            Out.severe("Error occurred while enabling " + p.getName() + " v" + d.getVersion() + " (Is it up to date?)", e);
            disable(p);
        }
    }

    void disable(JavaPlugin p) {
        Description d = (Description) p.getPluginMeta();
        if (!d.enabled) return;
        p.getLogger().info("Disabling " + p.getName() + " v" + d.getVersion());
        // No PluginDisableEvent is called for the plugin being disabled, unlike the real server.
        d.enabled = false;
        try {
            p.onDisable();
        } catch (Throwable e) {
            Out.severe("Error occurred while disabling " + p.getName() + " v" + d.getVersion(), e);
        }
        server.scheduler.cancelTasks(p);
        handlers.removeIf(r -> r.plugin == p);
        // Providers are dropped without calling a ServiceUnregisterEvent, which Bukkit's services
        // manager fires for each one it removes.
        for (List<RegisteredServiceProvider<?>> list : services.values()) list.removeIf(r -> r.getPlugin() == p);
    }

    // ----------------------------------------------------------------- events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // A disabled plugin gets an IllegalStateException here. Bukkit throws its
        // IllegalPluginAccessException in this case.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            Class<?> type = m.getParameterTypes()[0];
            EventExecutor executor = (l, event) -> {
                try {
                    m.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlers.add(new Registration(type, eh.priority(), eh.ignoreCancelled(), listener, executor, plugin, order.incrementAndGet()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // As in registerEvents, this throws IllegalStateException where Bukkit throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        handlers.add(new Registration(event, priority, ignoreCancelled, listener, executor, plugin, order.incrementAndGet()));
    }

    /** Runs the handlers on the calling thread, by priority then registration order; a failing handler is logged. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made. Bukkit throws IllegalStateException when an asynchronous event
        // is called from the main thread, or a synchronous one from another thread.
        List<Registration> due = new ArrayList<>();
        // Handlers match by instanceof, so a handler for any supertype receives the event. Bukkit
        // files handlers under the class that declares getHandlerList and refuses event types that
        // have none.
        for (Registration r : handlers) if (r.type.isInstance(event)) due.add(r);
        due.sort(Comparator.comparing(Registration::priority).thenComparingLong(Registration::order));
        for (Registration r : due) {
            if (!r.plugin.isEnabled()) continue;
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor.execute(r.listener, event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getName() + " v" + r.plugin.getPluginMeta().getVersion(), cause);
            }
        }
    }

    // ---------------------------------------------------------------- queries

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    // --------------------------------------------------------------- services

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = services.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
        // No ServiceRegisterEvent is called for the new provider, unlike Bukkit's services
        // manager.
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        List<RegisteredServiceProvider<?>> sorted = new ArrayList<>(list);
        sorted.sort(null);
        list.clear();
        list.addAll(sorted);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = services.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }
}
