/*
 * Starts StandIn servers, feeds them console lines such as vote, join and click, and checks the
 * printed output, the store's community list and settings shared over MariaDB. Most tests link a
 * StubStore; the offline-queue test runs without one, and the last runs two servers against one
 * fresh database. Expected output is written as regular expressions, so brackets and parentheses
 * are escaped.
 */
package com.sylerex.store.vote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sylerex.store.MariaDb;
import com.sylerex.store.StandIn;
import com.sylerex.store.libs.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.store.StubStore;

/** Votes from the Votifier stand-in: broadcast, reward, queue, forwarding and shared settings. */
class VoteTest {

    @TempDir
    Path dir;

    @Test
    void voteIsBroadcastRewardedAndForwarded() throws Exception {
        StubStore store = StandIn.store();
        try (StandIn server = StandIn.create(dir, null).start().link(store)) {
            server.send("join Steve").await("Steve joined the game");
            server.send("vote Steve TopSites");
            server.await("\\[broadcast\\] \\[Vote\\] Steve voted on TopSites! Vote too with /vote");
            // 500.0 comes from the reward command eco give {player} 500, the same text the last
            // test edits in config.yml.
            server.await("Steve now has 500.0");
            server.await("\\[to Steve\\] Thanks for voting on TopSites! Your reward has been given.");
            // A vote whose name is not a valid player name; the marker waits until it has been
            // handled, and the checks below show it was neither recorded nor announced.
            server.send("vote ..bad.. X").type("say marker").await("marker");
            var community = StandIn.until(store, s -> s.getAsJsonArray("community").size() > 0).getAsJsonArray("community");
            List<String> votes = new ArrayList<>();
            for (JsonElement e : community) votes.add(e.getAsJsonObject().get("player").getAsString() + "@" + e.getAsJsonObject().get("service").getAsString());
            assertEquals(List.of("Steve@TopSites"), votes);
            assertFalse(server.output().contains("Vote received: ..bad.."));
            // Publishing shared settings is refused while votes are stored in SQLite.
            server.ask("fsvote push", "Shared settings need votes.storage.type: mysql \\(currently SQLite\\).");
        } finally {
            store.stop();
        }
    }

    @Test
    void voteMenuListsTheWebsiteSitesAndClickSendsTheLink() throws Exception {
        StubStore store = StandIn.store();
        try (StandIn server = StandIn.create(dir, null).start().link(store)) {
            server.send("join Steve").await("Steve joined the game");
            // Before the store has sent any sites, the player gets this message instead of a menu.
            server.ask("as Steve vote", "\\[to Steve\\] No vote sites are set up yet.");
            StandIn.admin(store, "/stub/vote-sites", "[{\"name\":\"TopSites\",\"url\":\"https://topsites.example/vote\"},"
                    + "{\"name\":\"ServerList\",\"url\":\"https://serverlist.example/vote\"}]");
            // A backfill goes through the website sync and reports once the site's reply is taken in.
            server.ask("fracturedstore backfill", "Sent 1 player\\(s\\) to the website.");
            server.ask("as Steve vote", "\\[inventory of Steve\\] Vote for us$");
            // Sites fill the menu from slot 0 in the order the website listed them, one PAPER item
            // each.
            server.await("  0: PAPER \"TopSites\" \\| https://topsites.example/vote");
            server.await("  1: PAPER \"ServerList\" \\| https://serverlist.example/vote");
            assertFalse(server.since().contains("  2: "));
            server.send("click Steve 1").await("\\[to Steve\\] \\[Vote\\] Vote on ServerList: .*<https://serverlist.example/vote>");
        } finally {
            store.stop();
        }
    }

    @Test
    void rewardWaitsForAnOfflinePlayerUntilTheyJoin() throws Exception {
        try (StandIn server = StandIn.create(dir, null).start()) {
            server.await("Vote rewards ready");
            server.send("vote Alex TopSites").await("Alex voted on TopSites");
            // Alex is offline when the vote arrives, so the reward is queued instead of given.
            server.ask("fsvote queue Alex", "Alex has 1 vote reward\\(s\\) waiting.");
            server.send("join Alex").await("Alex now has 500.0");
            server.await("\\[to Alex\\] Welcome back! You received 1 vote reward\\(s\\) you earned while away.");
            server.ask("fsvote queue Alex", "Alex has 0 vote reward\\(s\\) waiting.");
        }
    }

    @Test
    void settingsPushedOnOneServerAreAppliedOnAnother() throws Exception {
        // Both servers use the same fresh MariaDB tables, so settings pushed by one can be pulled
        // by the other.
        MariaDb.fresh("fr_vote_");
        String config = StandIn.config(MariaDb.votesConfig());
        // Each server gets its own folder, port and frs.id, so both can run side by side under
        // different ids.
        try (StandIn lobby = StandIn.create(Files.createDirectories(dir.resolve("lobby")), config)
                     .start("-Dserver.port=25601", "-Dfrs.id=lobby");
             StandIn survival = StandIn.create(Files.createDirectories(dir.resolve("survival")), config)
                     .start("-Dserver.port=25602", "-Dfrs.id=survival")) {
            lobby.await("Vote rewards ready \\(MySQL");
            survival.await("Vote rewards ready \\(MySQL");
            Path lobbyConfig = lobby.dir().resolve("plugins/FracturedStore/config.yml");
            // Adds a second reward command to the lobby's config only; survival must learn of it
            // through push and pull.
            Files.writeString(lobbyConfig, Files.readString(lobbyConfig)
                    .replace("commands: [\"eco give {player} 500\"]", "commands: [\"eco give {player} 500\", \"say {player} voted\"]"));
            // With no store linked the reload reports Not linked yet; waiting for Vote rewards
            // ready again makes sure the vote store reopened before pushing.
            lobby.ask("fracturedstore reload", "Not linked yet");
            lobby.await("Vote rewards ready \\(MySQL");
            lobby.ask("fsvote push", "Published.");
            survival.ask("fsvote pull", "Settings refreshed.");
            // Two reward commands show that the edited lobby settings reached survival.
            survival.ask("fsvote status", "Reward commands: 2");
        }
    }
}
