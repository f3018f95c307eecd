/*
 * Runs a server against a StubStore and drives console commands, matching each reply against an
 * expected pattern. One test links the server, checks link.yml, polls and restarts. The other
 * covers usage errors, polling before linking, a wrong secret, an unknown subcommand and a config
 * reload.
 */
package com.sylerex.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.store.StubStore;

/** Linking with /linkserver and the /fracturedstore admin command. */
class LinkTest {

    /**
     * JUnit gives each test a fresh directory as the server folder, so the link.yml and config.yml
     * of one test never reach the other.
     */
    @TempDir
    Path dir;

    @Test
    void linkingPollsTheStoreAndSurvivesARestart() throws Exception {
        StubStore store = StandIn.store();
        try (StandIn server = StandIn.create(dir, null).start()) {
            // "survival" is the optional server key. The expected reply is a pattern, which is why
            // its brackets and asterisks are escaped.
            server.ask("linkserver " + StandIn.url(store) + " " + StandIn.KEY + " " + StandIn.SECRET + " survival",
                    "Linked: " + StandIn.url(store) + " \\(key \\*\\*\\*\\*1234\\)");
            String link = Files.readString(dir.resolve("plugins/FracturedStore/link.yml"));
            assertTrue(link.contains(StandIn.SECRET) && link.contains("survival"), link);
            server.send("fracturedstore poll");
            // Polling runs asynchronously, so the test waits until the stub records at least one
            // poll before reading the last one.
            var state = StandIn.until(store, s -> s.getAsJsonObject("polls").get("count").getAsInt() > 0);
            var status = state.getAsJsonObject("polls").getAsJsonObject("last").getAsJsonObject("status");
            assertEquals("1.0.0", status.get("pluginVersion").getAsString());
            server.stop();
            // After the restart the link must be read back from link.yml for the status to report
            // ready with the same URL.
            server.start().ask("fracturedstore status", "Ready. API: " + StandIn.url(store));
        } finally {
            store.stop();
        }
    }

    @Test
    void adminCommandShowsAWrongSecretAndReloadsConfig() throws Exception {
        StubStore store = StandIn.store();
        try (StandIn server = StandIn.create(dir, null).start()) {
            server.ask("linkserver " + StandIn.url(store), "Usage: /linkserver <url> <key-id> <secret> \\[server-key\\]");
            server.ask("fracturedstore poll", "Not linked yet");
            server.ask("linkserver " + StandIn.url(store) + " " + StandIn.KEY + " wrong-secret", "Linked");
            // A wrong secret only shows up on the first request, as a 401. Replies that arrive
            // later are read with await instead of ask.
            server.send("fracturedstore poll").await("Store delivery is not working: Store replied 401");
            server.send("fracturedstore status").await("Store replied 401: Invalid server credentials");
            server.await("Polling is paused");
            server.ask("fracturedstore frobnicate", "Usage: /fracturedstore <reload\\|status\\|poll\\|sync\\|backfill>");
            Path config = dir.resolve("plugins/FracturedStore/config.yml");
            // If the generated config lacks the exact text "poll-interval-seconds: 15", the
            // replace changes nothing and the reload check fails.
            Files.writeString(config, Files.readString(config).replace("poll-interval-seconds: 15", "poll-interval-seconds: 40"));
            server.ask("fracturedstore reload", "polling every 40s");
        } finally {
            store.stop();
        }
    }
}
