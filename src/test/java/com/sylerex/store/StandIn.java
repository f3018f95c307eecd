package com.sylerex.store;

import com.sylerex.store.libs.gson.JsonObject;
import com.sylerex.store.libs.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import stubs.store.StubStore;

/**
 * Test helper: runs the built plugin jar in the Paper stand-in as a separate process, typing
 * console lines and reading what it prints, beside an in-process stub store.
 */
public final class StandIn implements AutoCloseable {

    public static final String KEY = "key_test1234";
    public static final String SECRET = "test-secret";

    private final Path dir;
    private final List<String> lines = new ArrayList<>();
    private Process process;
    private PrintWriter in;
    private int mark;

    public StandIn(Path dir) {
        this.dir = dir;
    }

    /** A fresh server folder holding the plugin jar and, when given, a config.yml. */
    public static StandIn create(Path dir, String config) throws IOException {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("FracturedStore.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        if (config != null) {
            Files.createDirectories(plugins.resolve("FracturedStore"));
            Files.writeString(plugins.resolve("FracturedStore/config.yml"), config);
        }
        return new StandIn(dir);
    }

    /** The shipped config.yml with each pair of (old, new) text replaced. */
    public static String config(String... replacements) throws IOException {
        String text = Files.readString(Path.of("../src/main/resources/config.yml"));
        for (int i = 0; i < replacements.length; i += 2) {
            if (!text.contains(replacements[i])) throw new IllegalArgumentException(replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return text;
    }

    public Path dir() { return dir; }

    public StandIn start(String... properties) throws IOException {
        List<String> cmd = new ArrayList<>(List.of("java", "-Xmx256m"));
        cmd.addAll(List.of(properties));
        cmd.addAll(List.of("-jar", Path.of(System.getProperty("stubs.jar")).toAbsolutePath().toString()));
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (lines) { lines.add(line); lines.notifyAll(); }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("Done!");
        return this;
    }

    /** Types a console line; later awaits only look at what is printed after it. */
    public StandIn send(String line) {
        synchronized (lines) { mark = lines.size(); }
        in.println(line);
        return this;
    }

    /** Types a console line without moving the point awaits look from. */
    public StandIn type(String line) {
        in.println(line);
        return this;
    }

    /** The first line printed since the last send that matches the regex, waiting up to 15 s. */
    public String await(String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 15_000;
        synchronized (lines) {
            int i = mark;
            while (true) {
                for (; i < lines.size(); i++) if (p.matcher(lines.get(i)).find()) return lines.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("No line matching /" + regex + "/ in:\n" + tail());
                try { lines.wait(left); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    /** Everything printed since the last send. */
    public String since() {
        synchronized (lines) { return String.join("\n", lines.subList(mark, lines.size())); }
    }

    private String tail() {
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 60), lines.size()));
    }

    /** Sends a line and returns the first matching line printed after it. */
    public String ask(String line, String regex) {
        return send(line).await(regex);
    }

    public void stop() throws InterruptedException {
        if (process == null || !process.isAlive()) return;
        in.println("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }

    public String output() {
        synchronized (lines) { return String.join("\n", lines); }
    }

    // ------------------------------------------------------------- stub store

    public static StubStore store() {
        StubStore store = new StubStore(0, KEY, SECRET);
        store.start();
        return store;
    }

    public static String url(StubStore store) {
        return "http://localhost:" + store.port();
    }

    /** POSTs to one of the stub's admin endpoints. */
    public static void admin(StubStore store, String path, String json) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url(store) + path))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) throw new AssertionError(path + " -> " + r.statusCode() + " " + r.body());
    }

    public static JsonObject state(StubStore store) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url(store) + "/stub/state"))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** Waits up to 15 s for a condition on the stub's state. */
    public static JsonObject until(StubStore store, java.util.function.Predicate<JsonObject> test) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        JsonObject s = state(store);
        while (!test.test(s)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("stub state never matched: " + s);
            Thread.sleep(200);
            s = state(store);
        }
        return s;
    }

    /** Links the running server to the store through /linkserver and waits for the ready answer. */
    public StandIn link(StubStore store) {
        ask("linkserver " + url(store) + " " + KEY + " " + SECRET + " survival", "Linked");
        return this;
    }
}
