/*
 * Drives a StandIn server linked to a StubStore through console lines, forces a website sync and
 * checks the JSON the store holds under its sync key. Each check reads the sync count first, sends
 * the sync command, then takes the first state whose count is higher, so an older payload cannot
 * pass. Players are looked up by their offline-mode id, and array rows are compared by one field
 * in order. The first test covers stats, balance, online list, staff, countdowns, rank expiry and
 * a sync after a quit; the second covers how the staff roster is merged and capped.
 */
package com.sylerex.store.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylerex.store.StandIn;
import com.sylerex.store.libs.gson.JsonElement;
import com.sylerex.store.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.store.StubStore;

/** The website sync: stats, balances, staff, ranks, who is online and countdowns. */
class SyncTest {

    @TempDir
    Path dir;

    /**
     * Rebuilds the name-based UUID that offline-mode servers give a player, from the MD5 of
     * "OfflinePlayer:" plus the exact name, so the players map can be indexed directly; the name's
     * case matters.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Waits through StandIn.until for a store state whose sync count is above count and returns
     * that sync object; passing the count read before the sync command keeps an earlier payload
     * from satisfying it.
     */
    private static JsonObject syncedAfter(StubStore store, int count) throws Exception {
        return StandIn.until(store, s -> s.getAsJsonObject("sync").get("count").getAsInt() > count).getAsJsonObject("sync");
    }

    /**
     * Gathers one string field from each object of the named sync array in array order, so
     * assertEquals also checks order.
     */
    private static List<String> names(JsonObject sync, String key, String field) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : sync.getAsJsonArray(key)) out.add(e.getAsJsonObject().get(field).getAsString());
        return out;
    }

    @Test
    void syncSendsStatsBalancesStaffRanksOnlineAndCountdowns() throws Exception {
        StubStore store = StandIn.store();
        try (StandIn server = StandIn.create(dir, null).start().link(store)) {
            StandIn.admin(store, "/stub/vote-sites", "[{\"name\":\"TopSites\",\"url\":\"https://topsites.example/vote\"}]");
            for (String line : new String[]{"join Steve", "join Alex", "op Steve", "stat Steve PLAYER_KILLS 12",
                    "stat Steve PLAY_ONE_MINUTE 2400", "eco give Steve 250", "lp Alex mod", "lp Steve king 3600", "vanish Alex",
                    "as Steve setholo create sale 1h Weekly Sale"}) server.type(line);
            int before = StandIn.state(store).getAsJsonObject("sync").get("count").getAsInt();
            server.send("fracturedstore sync").await("Syncing with the website now.");
            JsonObject sync = syncedAfter(store, before);
            JsonObject steve = sync.getAsJsonObject("players").getAsJsonObject(uuid("Steve"));
            assertEquals(12, steve.get("kills").getAsInt());
            // PLAY_ONE_MINUTE counts game ticks at 20 per second, so the 2400 set above arrives as
            // 2400 / 20 = 120 seconds.
            assertEquals(120, steve.get("playtimeSeconds").getAsInt());
            assertEquals(250.0, steve.get("balance").getAsDouble());
            assertTrue(steve.has("firstJoined"));
            assertTrue(sync.getAsJsonObject("players").has(uuid("Alex")));
            // Alex was vanished, so only Steve is listed online.
            assertEquals(List.of("Steve"), names(sync, "online", "name"));
            assertEquals(List.of("Alex"), names(sync, "staff", "name"));
            assertEquals(List.of("Weekly Sale"), names(sync, "countdowns", "title"));
            JsonObject king = sync.getAsJsonArray("rankSnapshot").get(0).getAsJsonObject();
            assertEquals("King", king.get("rank").getAsString());
            // The king membership was given for 3600 seconds, so its expiry is now plus 3600 in
            // epoch seconds; the 60-second margin covers the time between that command and this
            // check.
            assertEquals(System.currentTimeMillis() / 1000 + 3600, king.get("expiresAt").getAsLong(), 60);
            // The TopSites entry can appear only if the sync's reply brought in the site list
            // posted before it.
            server.ask("as Steve vote", "PAPER \"TopSites\" \\| https://topsites.example/vote");

            // A player's last stats go with the next sync after they leave.
            server.type("stat Steve DEATHS 3").send("quit Steve").await("Steve left the game");
            int count = StandIn.state(store).getAsJsonObject("sync").get("count").getAsInt();
            server.send("fracturedstore sync");
            assertEquals(3, syncedAfter(store, count).getAsJsonObject("players").getAsJsonObject(uuid("Steve")).get("deaths").getAsInt());
            // Steve and Alex are the two players this server has seen, so the backfill reports 2.
            server.ask("fracturedstore backfill", "Sent 2 player\\(s\\) to the website.");
        } finally {
            store.stop();
        }
    }

    @Test
    void staffRosterMergesRolesAndGroupsAndRanksDropExpiredMemberships() throws Exception {
        StubStore store = StandIn.store();
        // Gives Steve and alex an Owner role in the config and lowers the mod and helper group
        // priorities to 1 and 5, below admin's 20.
        String config = StandIn.config(
                "roles: []", "roles: [{name: Owner, color: \"#ff0000\", players: [Steve, alex]}]",
                "{group: mod, role: Mod, color: \"#55ff55\", priority: 30}", "{group: mod, role: Mod, color: \"#55ff55\", priority: 1}",
                "{group: helper, role: Helper, color: \"#7aa2ff\", priority: 40}", "{group: helper, role: Helper, color: \"#7aa2ff\", priority: 5}");
        try (StandIn server = StandIn.create(dir, config).start().link(store)) {
            server.type("lp Alex mod").type("lp Bob mod").type("lp Bob helper").type("lp Zed admin").type("lp Dave king")
                    .type("lp Dave emperor 3600").type("lp Carl king 1").type("lp Eve noble");
            for (int i = 0; i < 105; i++) server.type("lp Helper" + i + " helper");
            // Waits for the marker's broadcast as a barrier, so the lp lines typed before it are
            // handled before the sync runs.
            server.send("say marker").await("\\[broadcast\\] \\[Server\\] marker");
            Thread.sleep(1500); // Carl's king membership has run out
            int before = StandIn.state(store).getAsJsonObject("sync").get("count").getAsInt();
            server.send("fracturedstore sync");
            JsonObject sync = syncedAfter(store, before);
            List<String> staff = names(sync, "staff", "name");
            // Config roles first, then the groups by priority (mod 1, helper 5, admin 20) up to 100 rows;
            // a name already listed is not repeated.
            assertEquals(100, staff.size());
            assertEquals(List.of("Steve", "alex", "Bob"), staff.subList(0, 3));
            assertEquals(1, java.util.Collections.frequency(staff, "Bob"));
            assertFalse(staff.contains("Alex") || staff.contains("Zed"));
            assertEquals("Owner", sync.getAsJsonArray("staff").get(1).getAsJsonObject().get("role").getAsString());
            List<String> ranked = new ArrayList<>();
            for (JsonElement e : sync.getAsJsonArray("rankSnapshot")) {
                JsonObject r = e.getAsJsonObject();
                // A permanent membership's expiresAt is absent or JSON null, and either way it
                // prints as null here.
                ranked.add(r.get("uuid").getAsString() + " " + r.get("rank").getAsString() + " " + r.get("expiresAt"));
            }
            // Dave's first listed group wins; Carl's membership has expired; Eve's is permanent.
            assertEquals(2, ranked.size(), ranked.toString());
            // Matches only the leading digits of the Emperor expiry, since its exact second
            // depends on when the lp line ran.
            assertTrue(ranked.get(0).startsWith(uuid("Dave") + " Emperor 17"), ranked.toString());
            assertEquals(uuid("Eve") + " Noble null", ranked.get(1));
        } finally {
            store.stop();
        }
    }
}
