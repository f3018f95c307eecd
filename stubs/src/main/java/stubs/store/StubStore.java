// Stand-in for the store website: a small in-memory HTTP server that follows the store's wire
// contract (signed JSON POSTs) and computes every reply from its own state.
package stubs.store;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The stub store: signed store API under /api/minecraft, unsigned admin endpoints under /stub. */
public final class StubStore {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();
    private static final Pattern JOB_OUTCOME = Pattern.compile("/api/minecraft/delivery/([^/]+)/(complete|fail)");
    private static final Set<String> API_PATHS = Set.of("/api/minecraft/delivery/poll", "/api/minecraft/sync",
            "/api/minecraft/store", "/api/minecraft/link-account", "/api/minecraft/community");
    private static final Set<String> ADMIN_PATHS = Set.of("/stub/jobs", "/stub/broadcasts", "/stub/commands",
            "/stub/vote-sites", "/stub/catalogue", "/stub/link-codes", "/stub/state");
    private static final long MAX_SKEW_SECONDS = 300;

    /** Thrown by a handler to answer with a status and {"error": message}. */
    private static final class Reply extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        Reply(int status, String message) { super(message, null, false, false); this.status = status; }
    }

    private final int requestedPort;
    private final String keyId;
    private final String secret;
    private HttpServer server;
    private ExecutorService executor;

    // State; every read and write holds the lock on `state`.
    private final Object state = new Object();
    private final Map<String, JsonObject> jobs = new LinkedHashMap<>(); // id -> {job, status, ..., history}
    private int nextJob = 1, pollCount, syncCount;
    private long lastPollAt;
    private JsonElement lastPoll, staff, online, countdowns, rankSnapshot;
    private final JsonObject players = new JsonObject();
    private final JsonObject linkCodes = new JsonObject();
    private final JsonArray community = new JsonArray();
    private JsonArray pendingBroadcasts = new JsonArray(), pendingCommands = new JsonArray();
    private JsonArray voteSites = new JsonArray(), catalogue = new JsonArray();

    public StubStore(int port, String keyId, String secret) {
        this.requestedPort = port;
        this.keyId = keyId;
        this.secret = secret;
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("Usage: java stubs.store.StubStore <port> <keyId> <secret>");
            System.exit(2);
        }
        StubStore store = new StubStore(Integer.parseInt(args[0]), args[1], args[2]);
        store.start();
        System.out.println("Stub store listening on http://localhost:" + store.port() + " (key " + args[1] + ")");
    }

    /** Binds 127.0.0.1 and starts serving; a port that cannot be bound throws UncheckedIOException. */
    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on port " + requestedPort, e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The bound port (the chosen free port when started with 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status = 200;
        String out;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonElement reply;
            synchronized (state) {
                reply = path.startsWith("/stub/") ? admin(method, path, raw) : api(ex, method, path, raw);
            }
            out = (path.equals("/stub/state") ? PRETTY : GSON).toJson(reply);
        } catch (Reply r) {
            status = r.status;
            out = GSON.toJson(obj("error", r.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            out = GSON.toJson(obj("error", "Stub store error: " + e));
        }
        System.out.println(method + " " + path + " -> " + status);
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    // ---------------------------------------------------------------- signed store API ----

    private JsonElement api(HttpExchange ex, String method, String path, byte[] raw) throws Reply {
        Matcher outcome = JOB_OUTCOME.matcher(path);
        if (!outcome.matches() && !API_PATHS.contains(path)) throw new Reply(404, "Not found: " + path);
        if (!method.equals("POST")) throw new Reply(405, "Use POST");
        verify(ex, raw);
        JsonObject body = object(parse(raw), "The body must be a JSON object");
        if (outcome.matches()) return outcome(outcome.group(1), outcome.group(2).equals("complete"), body);
        return switch (path) {
            case "/api/minecraft/delivery/poll" -> poll(body);
            case "/api/minecraft/sync" -> sync(body);
            case "/api/minecraft/store" -> obj("categories", catalogue.deepCopy());
            case "/api/minecraft/link-account" -> linkAccount(body);
            default -> community(body);
        };
    }

    /** Key id, timestamp within 300 s, HMAC-SHA256 of "<timestamp>.<body>"; anything else is a 401. */
    private void verify(HttpExchange ex, byte[] raw) throws Reply {
        Reply denied = new Reply(401, "Invalid server credentials");
        String id = ex.getRequestHeaders().getFirst("X-Key-Id");
        String ts = ex.getRequestHeaders().getFirst("X-Timestamp");
        String sig = ex.getRequestHeaders().getFirst("X-Signature");
        if (id == null || ts == null || sig == null) throw denied;
        try {
            if (Math.abs(now() - Long.parseLong(ts.trim())) > MAX_SKEW_SECONDS) throw denied;
        } catch (NumberFormatException e) {
            throw denied;
        }
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((ts + ".").getBytes(StandardCharsets.UTF_8));
            expected = HexFormat.of().formatHex(mac.doFinal(raw)).getBytes(StandardCharsets.UTF_8);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        boolean keyOk = MessageDigest.isEqual(id.getBytes(StandardCharsets.UTF_8), keyId.getBytes(StandardCharsets.UTF_8));
        boolean sigOk = MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8), expected);
        if (!keyOk | !sigOk) throw denied;
    }

    private JsonElement poll(JsonObject body) {
        pollCount++;
        lastPoll = body.deepCopy();
        lastPollAt = now();
        Set<String> onlineNames = new HashSet<>();
        if (body.get("onlinePlayers") instanceof JsonArray names) {
            for (JsonElement n : names) if (n.isJsonPrimitive()) onlineNames.add(n.getAsString().toLowerCase(Locale.ROOT));
        }
        int limit = body.get("limit") instanceof JsonPrimitive p && p.isNumber() ? Math.max(0, p.getAsInt()) : 10;
        JsonArray claimed = new JsonArray();
        for (JsonObject entry : jobs.values()) { // insertion order
            if (claimed.size() >= limit) break;
            String status = entry.get("status").getAsString();
            String user = string(entry.getAsJsonObject("job"), "username");
            boolean back = status.equals("parked") && user != null && onlineNames.contains(user.toLowerCase(Locale.ROOT));
            if (status.equals("pending") || back) {
                entry.addProperty("status", "claimed");
                history(entry, "claimed", new JsonObject());
                claimed.add(entry.get("job").deepCopy());
            }
        }
        JsonObject reply = obj("jobs", claimed, "broadcasts", pendingBroadcasts, "commands", pendingCommands);
        pendingBroadcasts = new JsonArray(); // handed out once
        pendingCommands = new JsonArray();
        return reply;
    }

    private JsonElement outcome(String id, boolean complete, JsonObject body) throws Reply {
        JsonObject entry = jobs.get(id);
        if (entry == null) throw new Reply(404, "Unknown job " + id);
        boolean parked = !complete && body.get("waitingForPlayer") instanceof JsonPrimitive w && w.isBoolean() && w.getAsBoolean();
        String status = complete ? "completed" : parked ? "parked" : "failed";
        entry.addProperty("status", status);
        for (String field : new String[] {"message", "error", "results"}) {
            entry.remove(field); // these show the latest outcome; the history keeps every one
            if (!field.equals(complete ? "error" : "message") && present(body, field)) entry.add(field, body.get(field).deepCopy());
        }
        history(entry, status, body);
        return new JsonObject();
    }

    private JsonElement sync(JsonObject body) throws Reply {
        if (!(body.get("players") instanceof JsonArray rows)) throw new Reply(400, "players must be an array");
        for (JsonElement row : rows) {
            if (!(row instanceof JsonObject o) || string(o, "uuid") == null) throw new Reply(400, "Each player row needs a uuid");
        }
        for (JsonElement row : rows) { // merged by uuid, key by key
            String uuid = string(row.getAsJsonObject(), "uuid");
            JsonObject merged = players.get(uuid) instanceof JsonObject old ? old : new JsonObject();
            row.getAsJsonObject().entrySet().forEach(e -> merged.add(e.getKey(), e.getValue().deepCopy()));
            players.add(uuid, merged);
        }
        if (present(body, "staff")) staff = body.get("staff").deepCopy();
        if (present(body, "online")) online = body.get("online").deepCopy();
        if (present(body, "countdowns")) countdowns = body.get("countdowns").deepCopy();
        if (present(body, "rankSnapshot")) rankSnapshot = body.get("rankSnapshot").deepCopy();
        syncCount++;
        return obj("voteSites", voteSites.deepCopy());
    }

    private JsonElement linkAccount(JsonObject body) throws Reply {
        String code = string(body, "code"), uuid = string(body, "uuid"), name = string(body, "name");
        if (code == null || uuid == null || name == null) throw new Reply(400, "code, uuid and name are required");
        if (!(linkCodes.get(code) instanceof JsonObject link) || link.has("uuid")) {
            throw new Reply(400, "That link code is not valid or was already used.");
        }
        link.addProperty("uuid", uuid);
        link.addProperty("name", name);
        link.addProperty("linkedAt", now());
        return obj("message", "Linked " + name + " to the website account " + link.get("account").getAsString() + ".");
    }

    private JsonElement community(JsonObject body) throws Reply {
        String type = string(body, "type");
        if (!"vote".equals(type) && !"punishment".equals(type)) throw new Reply(400, "Unknown community type: " + type);
        if (string(body, "player") == null) throw new Reply(400, "player is required");
        JsonObject entry = body.deepCopy();
        entry.addProperty("receivedAt", now());
        community.add(entry);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- admin (no signature) ----

    private JsonElement admin(String method, String path, byte[] raw) throws Reply {
        if (!ADMIN_PATHS.contains(path)) throw new Reply(404, "Not found: " + path);
        boolean read = path.equals("/stub/state");
        if (!method.equals(read ? "GET" : "POST")) throw new Reply(405, read ? "Use GET" : "Use POST");
        if (read) return snapshot();
        JsonElement body = parse(raw);
        switch (path) {
            case "/stub/jobs" -> { return addJobs(body); }
            case "/stub/broadcasts" -> pendingBroadcasts.add(object(body, "A broadcast must be a JSON object"));
            case "/stub/commands" -> {
                if (!(object(body, "Expected {source, commands:[...]}").get("commands") instanceof JsonArray)) {
                    throw new Reply(400, "commands must be an array");
                }
                pendingCommands.add(body);
            }
            case "/stub/vote-sites" -> {
                if (!(body instanceof JsonArray sites)) throw new Reply(400, "Expected an array of {name, url}");
                voteSites = sites;
            }
            case "/stub/catalogue" -> {
                if (!(object(body, "Expected {categories:[...]}").get("categories") instanceof JsonArray cats)) {
                    throw new Reply(400, "categories must be an array");
                }
                catalogue = cats;
            }
            default -> { // /stub/link-codes; issuing a code again makes it unused again
                JsonObject o = object(body, "Expected {code, account}");
                String code = string(o, "code"), account = string(o, "account");
                if (code == null || account == null) throw new Reply(400, "code and account are required");
                linkCodes.add(code, obj("account", account));
            }
        }
        return new JsonObject();
    }

    private JsonElement addJobs(JsonElement body) throws Reply {
        List<JsonElement> list = body instanceof JsonArray a ? a.asList() : List.of(body);
        for (JsonElement e : list) object(e, "A job must be a JSON object");
        JsonArray ids = new JsonArray();
        for (JsonElement e : list) {
            JsonObject job = e.getAsJsonObject().deepCopy();
            String id = string(job, "id");
            if (id == null) {
                do id = "j" + nextJob++; while (jobs.containsKey(id));
                JsonObject withId = obj("id", id); // first, as the contract shows a job
                job.remove("id");
                job.entrySet().forEach(m -> withId.add(m.getKey(), m.getValue()));
                job = withId;
            }
            JsonObject entry = obj("job", job, "status", "pending", "history", new JsonArray());
            history(entry, "added", new JsonObject());
            jobs.remove(id); // an id added again starts afresh, at the end of the queue
            jobs.put(id, entry);
            ids.add(id);
        }
        return obj("ids", ids);
    }

    private JsonObject snapshot() {
        JsonObject jobsOut = new JsonObject();
        jobs.forEach(jobsOut::add);
        return obj("jobs", jobsOut,
                "polls", obj("count", pollCount, "last", lastPoll, "lastAt", lastPollAt == 0 ? null : lastPollAt),
                "sync", obj("count", syncCount, "players", players, "staff", staff, "online", online,
                        "countdowns", countdowns, "rankSnapshot", rankSnapshot),
                "community", community, "linkCodes", linkCodes, "pendingBroadcasts", pendingBroadcasts,
                "pendingCommands", pendingCommands, "voteSites", voteSites, "catalogue", catalogue)
                .deepCopy(); // written out after the lock is released
    }

    // ---------------------------------------------------------------- helpers ----

    private static JsonElement parse(byte[] raw) throws Reply {
        JsonElement e;
        try {
            e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
        } catch (JsonParseException x) {
            throw new Reply(400, "The body is not valid JSON");
        }
        if (e.isJsonNull()) throw new Reply(400, "The body is empty");
        return e;
    }

    private static JsonObject object(JsonElement e, String message) throws Reply {
        if (!(e instanceof JsonObject o)) throw new Reply(400, message);
        return o;
    }

    /** A non-blank string member, or null. */
    private static String string(JsonObject o, String key) {
        return o.get(key) instanceof JsonPrimitive p && p.isString() && !p.getAsString().isBlank() ? p.getAsString() : null;
    }

    private static boolean present(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    /** An object from key, value pairs; values other than JSON elements go through Gson. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement e ? e : GSON.toJsonTree(v));
        }
        return o;
    }

    /** Appends {event, at, ...the reported fields} to the entry's history. */
    private static void history(JsonObject entry, String event, JsonObject body) {
        JsonObject h = obj("event", event, "at", now());
        body.entrySet().forEach(e -> h.add(e.getKey(), e.getValue().deepCopy()));
        entry.getAsJsonArray("history").add(h);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
