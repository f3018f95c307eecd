/*
 * Checks network moderation in a running server. The first test bans from the console and sees the
 * kick, the punishment report reaching the stub, the refusal on rejoin and the unban. It also
 * checks the argument errors of /tempban and a warning delivered as chat, a title and a sound. The
 * second test has op players run /ban and /warn with no scope flag, so an inventory asks where to
 * apply them; slots choose this server, confirm or cancel.
 */
package com.sylerex.store.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylerex.store.StandIn;
import com.sylerex.store.libs.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.store.StubStore;

/** Network moderation in the stand-in: bans, warnings, the scope picker and punishment reports. */
class ModerationTest {

    @TempDir
    Path dir;

    @Test
    void banKicksRefusesJoinsIsReportedAndIsLifted() throws Exception {
        StubStore store = StandIn.store();
        try (StandIn server = StandIn.create(dir, null).start().link(store)) {
            server.await("Network moderation ready");
            server.send("join Griefer").await("joined");
            // The "-here" flag applies the ban to this server without opening the scope picker.
            server.send("ban Griefer 7d griefing -here");
            server.await("\\[kicked Griefer\\] You are banned / .*Reason: griefing / By: CONSOLE");
            // The report reaches the stub some time after the ban, so its state is polled until
            // the community list has an entry.
            JsonObject report = StandIn.until(store, s -> s.getAsJsonArray("community").size() > 0)
                    .getAsJsonArray("community").get(0).getAsJsonObject();
            assertEquals("punishment", report.get("type").getAsString());
            assertEquals("Griefer", report.get("player").getAsString());
            assertTrue(report.get("reason").getAsString().contains("Reason: griefing"));
            server.ask("join Griefer", "\\[refused Griefer\\] You are banned");
            server.ask("unban Griefer", "Unbanned Griefer everywhere \\(1 ban lifted\\).");
            server.ask("join Griefer", "Griefer joined the game");
            server.ask("tempban Griefer perm", "/tempban needs a time like 7d. Use /ban for a permanent ban.");
            server.ask("tempban Griefer", "/tempban needs a time like 30m, 12h, 7d or 2w.");
            server.send("warn Griefer stop that -all");
            server.await("\\[to Griefer\\] stop that");
            server.await("\\[title to Griefer\\] ⚠ WARNING \\| stop that");
            server.await("\\[sound to Griefer\\] ENTITY_WITHER_SPAWN");
        } finally {
            store.stop();
        }
    }

    @Test
    void playerPicksTheServersOrCancels() throws Exception {
        try (StandIn server = StandIn.create(dir, null).start()) {
            // With no config this server is named server-25565, which the picker and messages
            // below repeat.
            server.await("Network moderation ready as 'server-25565'");
            server.type("join Steve").type("op Steve").type("join Helper").type("op Helper").send("join Alex").await("Alex joined");
            server.ask("as Steve ban Alex spam", "\\[inventory of Steve\\] Ban - choose where");
            // The first click on slot 10 shows this server's entry as red concrete and the second
            // as lime, so each click toggles it.
            server.ask("click Steve 10", "10: RED_CONCRETE \"server-25565 \\(this server\\)\"");
            server.ask("click Steve 10", "10: LIME_CONCRETE");
            // Slot 31 confirms: Alex is kicked, Steve gets the result and Helper, also an op, is
            // told.
            server.send("click Steve 31").await("\\[kicked Alex\\] You are banned");
            server.await("\\[to Steve\\] Banned Alex from server-25565 \\(permanent\\): spam");
            server.await("\\[to Helper\\] \\[Mod\\] Steve banned Alex on server-25565: spam");
            server.ask("as Steve warn Helper be nice", "\\[inventory of Steve\\] Warn - choose where");
            // Slot 27 cancels the warning, so nothing should be queued for Helper.
            server.ask("click Steve 27", "\\[to Steve\\] Cancelled.");
            // The marker gives a known point in the output before waiting for any late warning.
            server.send("say marker").await("marker");
            Thread.sleep(3500); // a queued warning would arrive within one moderation poll
            assertFalse(server.output().contains("[to Helper] be nice"), server.output());
        }
    }
}
