/*
 * Drives /setholo as an op player in a fresh server. It checks the command's replies, the saved
 * holograms.yml and the console's listing of the text displays that are shown. The first test
 * creates, edits, lists and deletes a countdown. The second lets one finish and restarts the
 * server on the same folder, showing the finish is announced only once. Bad ids, times, numbers
 * and flags must come back as messages and never as exceptions.
 */
package com.sylerex.store.holo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylerex.store.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Countdown holograms made with /setholo and shown as text displays. */
class HoloTest {

    @TempDir
    Path dir;

    /**
     * Join, op and teleport go out in one burst; only the teleport moves the mark, so later awaits
     * start from there.
     */
    private static StandIn opAt(StandIn server, String x, String y, String z) {
        server.type("join Steve").type("op Steve").send("tp Steve " + x + " " + y + " " + z);
        return server;
    }

    @Test
    void countdownIsPlacedShownChangedAndDeleted() throws Exception {
        try (StandIn server = opAt(StandIn.create(dir, null).start(), "10", "64", "-5")) {
            // The seconds are matched with a wildcard digit because some time passes between
            // sending the command and the reply.
            server.ask("as Steve setholo create sale 2m &6Weekly Sale", "Created countdown sale at world 10.0, 64.0, -5.0 \\(ends in 0h 1m 5\\ds\\)");
            server.ask("displays", "display world 10 64 -5 scale 1: Weekly Sale / 00h 01m 5\\ds");
            assertTrue(Files.readString(dir.resolve("plugins/FracturedStore/holograms.yml")).contains("title: '&6Weekly Sale'"));
            // Five edits are typed without moving the mark; the next "displays" check shows their
            // combined effect of scale 2, the new title and the new position.
            server.type("as Steve setholo scale sale 2").type("as Steve setholo title sale &cFlash Sale").type("tp Steve 1 70 1")
                    .type("as Steve setholo move sale").type("as Steve setholo web sale false");
            server.ask("displays", "display world 1 70 1 scale 2: Flash Sale / 00h 01m 5\\ds");
            String yml = Files.readString(dir.resolve("plugins/FracturedStore/holograms.yml"));
            // The web flag has no effect on the display, so it is checked only in the saved file.
            assertTrue(yml.contains("scale: 2.0") && yml.contains("show-on-web: false") && yml.contains("y: 70.0"), yml);
            server.ask("as Steve setholo list", "sale - Flash Sale at world 1.0, 70.0, 1.0 \\(ends in");
            server.ask("as Steve setholo delete sale", "sale");
            server.ask("displays", "no displays");
        }
    }

    @Test
    void finishIsAnnouncedOnceEvenAcrossARestart() throws Exception {
        // Swaps the empty finish-broadcast for a template; StandIn.config throws if the shipped
        // file does not contain the original text.
        String config = StandIn.config("finish-broadcast: \"\"", "finish-broadcast: \"&6{title} has ended!\"");
        try (StandIn server = opAt(StandIn.create(dir, config).start(), "0", "64", "0")) {
            server.ask("as Steve setholo create sale 1h Sale", "Created countdown sale");
            // Cutting the countdown to two seconds makes it end during the test, after which the
            // display shows "LIVE NOW!".
            server.ask("as Steve setholo time sale 2s", "sale");
            server.await("\\[broadcast\\] Sale has ended!");
            server.ask("displays", "scale 1: Sale / LIVE NOW!");
            server.stop();
            // Restarts on the same folder; start blocks until the server prints "Done!", and the
            // 2.5 s sleep gives the reloaded countdown time to be checked again.
            server.start();
            Thread.sleep(2500);
            server.ask("displays", "LIVE NOW!");
            String out = server.output();
            // The text's first and last positions in the output of both runs are equal, so it
            // appears once; the earlier await showed it appears at least once.
            assertEquals(out.indexOf("Sale has ended!"), out.lastIndexOf("Sale has ended!"));
            // After the restart exactly one display is listed, so the countdown was not shown
            // twice.
            assertEquals(1, server.since().lines().filter(l -> l.startsWith("display world")).count());
        }
    }

    @Test
    void commandRefusesBadInput() throws Exception {
        try (StandIn server = opAt(StandIn.create(dir, null).start(), "0", "64", "0")) {
            // Sent from the console, which is not a player and has no position to place a
            // countdown at.
            server.ask("setholo create sale 1h Sale", "Only a player can create a countdown");
            server.ask("as Steve setholo create Bad!Id 1h x", "Bad id 'Bad!Id'");
            server.ask("as Steve setholo time nosuch 1h", "There is no countdown 'nosuch'");
            server.ask("as Steve setholo create sale soon Sale", "Bad time 'soon'");
            server.ask("as Steve setholo create sale 1h Sale", "Created countdown sale");
            server.ask("as Steve setholo scale sale big", "Bad number 'big'");
            server.ask("as Steve setholo web sale maybe", "Bad value 'maybe'");
            server.ask("as Steve setholo title sale", "Usage: /setholo title <id> <title...>");
            // Tab completion for the id argument offers "sale" for the prefix "s".
            server.ask("tab Steve setholo scale s", "\\[tab\\] sale");
            assertFalse(server.output().contains("Exception"));
        }
    }
}
