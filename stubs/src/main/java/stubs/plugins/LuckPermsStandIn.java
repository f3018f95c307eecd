// Stand-in for the LuckPerms plugin: group memberships set by the `lp` verb, served through the real net.luckperms.api.
package stubs.plugins;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.matcher.NodeMatcher;
import net.luckperms.api.node.matcher.NodeMatcherFactory;
import org.bukkit.plugin.java.JavaPlugin;
import stubs.paper.Out;
import stubs.paper.StandInServer;

/**
 * The plugin named {@code LuckPerms}. Holds memberships in memory (uuid -> group -> expiry, empty
 * for good) and answers the few API calls the store plugin makes; every other API method throws
 * {@link UnsupportedOperationException}.
 */
public final class LuckPermsStandIn extends JavaPlugin {
    /** Answers one interface method by name ({@code null} args for no-arg methods), or {@link #UNSUPPORTED}. */
    private interface Answer { Object answer(String method, Object[] args); }

    private static final Object UNSUPPORTED = new Object();

    private final Map<UUID, Map<String, Optional<Instant>>> memberships = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final ImmutableContextSet noContexts = proxy(ImmutableContextSet.class, "ImmutableContextSet[]", (m, a) -> switch (m) {
        case "isEmpty" -> true;
        case "size" -> 0;
        case "iterator" -> Collections.emptyIterator();
        default -> UNSUPPORTED;
    });
    private final LuckPerms api = createApi();

    @Override
    public void onEnable() {
        providerCall("register", api);
        StandInServer.verb("lp", this::lpVerb);
    }

    @Override
    public void onDisable() {
        providerCall("unregister");
    }

    /** {@code lp <name> <group> [seconds]}: puts the player in the group, for good or for that long. */
    private void lpVerb(String[] args) {
        long seconds = 0;
        try {
            if (args.length == 3) seconds = Long.parseLong(args[2]);
        } catch (NumberFormatException e) {
            seconds = -1;
        }
        if (args.length < 2 || args.length > 3 || seconds < 0 || (args.length == 3 && seconds == 0)) {
            Out.line("Usage: lp <name> <group> [seconds]");
            return;
        }
        String name = args[0], group = args[1].toLowerCase(Locale.ROOT);
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Instant until = seconds > 0 ? Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS) : null;
        names.put(uuid, name);
        memberships.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>()).put(group, Optional.ofNullable(until));
        getLogger().info(name + " is now in group " + group + (until == null ? "" : " until " + until));
    }

    private LuckPerms createApi() {
        UserManager users = proxy(UserManager.class, "UserManager", (m, a) -> switch (m) {
            case "searchAll" -> CompletableFuture.completedFuture(search((NodeMatcher<?>) a[0]));
            case "lookupUsername" -> CompletableFuture.completedFuture(names.get((UUID) a[0]));
            default -> UNSUPPORTED;
        });
        NodeMatcherFactory matchers = proxy(NodeMatcherFactory.class, "NodeMatcherFactory", (m, a) ->
                m.equals("key") && a[0] instanceof String key ? keyMatcher(key) : UNSUPPORTED);
        return proxy(LuckPerms.class, "LuckPerms stand-in", (m, a) -> switch (m) {
            case "getUserManager" -> users;
            case "getNodeMatcherFactory" -> matchers;
            default -> UNSUPPORTED;
        });
    }

    private NodeMatcher<Node> keyMatcher(String key) {
        @SuppressWarnings("unchecked") NodeMatcher<Node> matcher = proxy(NodeMatcher.class, "NodeMatcher[key=" + key + "]",
                (m, a) -> m.equals("test") ? a[0] instanceof Node n && n.getKey().equalsIgnoreCase(key) : UNSUPPORTED);
        return matcher;
    }

    /** Every user holding a node the matcher accepts, with those nodes (expired ones included, as stored). */
    private Map<UUID, Collection<Node>> search(NodeMatcher<?> matcher) {
        Map<UUID, Collection<Node>> found = new LinkedHashMap<>();
        memberships.forEach((uuid, groups) -> groups.forEach((group, until) -> {
            Node node = groupNode(group, until.orElse(null));
            if (matcher.test(node)) found.computeIfAbsent(uuid, u -> new ArrayList<>()).add(node);
        }));
        return found;
    }

    /** A true, context-free {@code group.<group>} node, expiring at {@code until} unless null. */
    private Node groupNode(String group, Instant until) {
        String key = "group." + group;
        return proxy(Node.class, "Node[" + key + (until == null ? "" : " until " + until) + "]", (m, a) -> switch (m) {
            case "getKey" -> key;
            case "getValue" -> true;
            case "hasExpiry" -> until != null;
            case "getExpiry" -> until;
            case "hasExpired" -> until != null && !until.isAfter(Instant.now());
            case "getContexts" -> noContexts;
            default -> UNSUPPORTED;
        });
    }

    /** A proxy of {@code type} answering through {@code answer}; methods it does not know throw. */
    private static <T> T proxy(Class<T> type, String label, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> label;
                };
            }
            Object result = answer.answer(method.getName(), args);
            if (result == UNSUPPORTED) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " (stand-in)");
            }
            return result;
        }));
    }

    /** Calls LuckPermsProvider's package-private register/unregister, as LuckPerms itself does. */
    private void providerCall(String name, Object... args) {
        try {
            Method method = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not " + name + " the LuckPerms API", e);
        }
    }
}
