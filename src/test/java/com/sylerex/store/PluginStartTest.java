/*
 * Boots the built plugin in a fresh folder with no config.yml, and checks that the startup log
 * shows the unlinked notice and the enabled banner and does not say a command is missing from
 * plugin.yml. It then types every command named in plugin.yml and requires each one to print a
 * reply that is neither "Unknown command" nor an exception. A joined player is told the store is
 * not set up, and the server must then stop without any exception in its output.
 */
package com.sylerex.store;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** The plugin starts unlinked in the stand-in, every plugin.yml command answers, and it stops cleanly. */
class PluginStartTest {

    @TempDir
    Path dir;

    @Test
    void enablesUnlinkedWithEveryCommandAnswering() throws Exception {
        Map<String, Object> yml = new Yaml().load(Files.readString(Path.of("../src/main/resources/plugin.yml")));
        @SuppressWarnings("unchecked")
        Map<String, Object> commands = (Map<String, Object>) yml.get("commands");
        try (StandIn server = StandIn.create(dir, null).start()) {
            String start = server.output();
            assertTrue(start.contains("config.yml: Not linked yet."), start);
            assertTrue(start.contains("FracturedStore 1.0.0 enabled."), start);
            assertFalse(start.contains("is missing from plugin.yml"), start);
            server.await("Network moderation ready");
            for (String name : commands.keySet()) {
                // Every command says something back to the console (usage, "not configured", ...).
                server.send(name).type("say after " + name).await("\\[broadcast\\] \\[Server\\] after " + name);
                String answer = server.since();
                // If the first line after the command is already the marker's broadcast, the
                // command printed nothing.
                assertFalse(answer.startsWith("[broadcast]"), name + " gave no answer");
                assertFalse(answer.contains("Unknown command") || answer.contains("Exception"), name + ": " + answer);
            }
            server.send("join Steve").await("Steve joined the game");
            server.ask("as Steve store", "\\[to Steve\\] The store is not set up yet.");
            server.stop();
            assertTrue(server.output().contains("FracturedStore disabled."));
            assertFalse(server.output().contains("Exception"), server.output());
        }
    }
}
