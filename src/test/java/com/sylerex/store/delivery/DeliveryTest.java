/*
 * One server process and one stub store serve the whole class. They are linked once, Steve is
 * already online, and the tests share that state and run in method-name order. Each test queues
 * work through the stub's admin endpoints, forces a fetch with "fracturedstore poll", then watches
 * the console and the job status the stub records. The cases cover a full delivery with a
 * broadcast and a website command, a job parked for an offline player, a job failed when its
 * player quits between steps, and commands refused before they run.
 */
package com.sylerex.store.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylerex.store.StandIn;
import com.sylerex.store.libs.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.store.StubStore;

/** Deliveries from the stub store, run by the plugin in the stand-in server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.MethodName.class)
class DeliveryTest {

    @TempDir
    static Path dir;
    private StubStore store;
    private StandIn server;

    /**
     * Steve joins once here and stays online; the tests that deliver to him depend on it.
     */
    @BeforeAll
    void start() throws Exception {
        store = StandIn.store();
        server = StandIn.create(dir, null).start().link(store);
        server.send("join Steve").await("Steve joined the game");
    }

    @AfterAll
    void stop() throws Exception {
        server.stop();
        store.stop();
    }

    /**
     * Polls the stub's state every 200 ms, for up to 15 s, until the job has left both "pending"
     * and "claimed", then returns that job's record with its final status, such as completed,
     * parked or failed.
     */
    private JsonObject job(String id) throws Exception {
        return StandIn.until(store, s -> {
            String status = s.getAsJsonObject("jobs").getAsJsonObject(id).get("status").getAsString();
            return !status.equals("pending") && !status.equals("claimed");
        }).getAsJsonObject("jobs").getAsJsonObject(id);
    }

    @Test
    void purchaseBroadcastAndWebsiteCommandAreDelivered() throws Exception {
        // The second step waits one second after the first, so the stub should end up with two
        // results for this job.
        StandIn.admin(store, "/stub/jobs", "{\"id\":\"vip\",\"username\":\"Steve\",\"productName\":\"VIP rank\",\"orderReference\":\"ORD-1\","
                + "\"commands\":[{\"command\":\"say Steve bought VIP\"},{\"command\":\"eco give Steve 5\",\"delaySeconds\":1}]}");
        StandIn.admin(store, "/stub/broadcasts", "{\"message\":\"&6Steve bought VIP!\",\"title\":\"&6Thank you\",\"subtitle\":\"&fSteve\"}");
        StandIn.admin(store, "/stub/commands", "{\"source\":\"PANEL\",\"commands\":[\"say from the website\"]}");
        // A single poll picks up the queued job, broadcast and website command together; the
        // awaits below only check that each one appears.
        server.send("fracturedstore poll");
        server.await("\\[broadcast\\] Steve bought VIP!");
        server.await("\\[title to Steve\\] Thank you \\| Steve");
        server.await("\\[PANEL\\] ran 'say from the website'");
        server.await("\\[broadcast\\] \\[Server\\] Steve bought VIP");
        // This line comes from the delayed "eco give" step, so it proves the second step ran after
        // its wait.
        server.await("Steve now has 5.0");
        server.await("\\[to Steve\\] \\[Store\\] Your purchase has been delivered. Thank you!");
        JsonObject vip = job("vip");
        assertEquals("completed", vip.get("status").getAsString());
        assertEquals(2, vip.getAsJsonArray("results").size());
        // Exactly one delivery counts because this test sorts first by name, so no other job has
        // completed yet.
        server.ask("fracturedstore status", "Deliveries: 1 delivered, 0 failed");
    }

    @Test
    void purchaseForAnAbsentPlayerIsParkedUntilTheyJoin() throws Exception {
        StandIn.admin(store, "/stub/jobs", "{\"id\":\"gold\",\"username\":\"Alex\",\"commands\":[{\"command\":\"say Alex got gold\"}]}");
        server.send("fracturedstore poll");
        // Alex is not online, so the job is reported as parked rather than failed.
        assertEquals("parked", job("gold").get("status").getAsString());
        server.send("join Alex").await("\\[broadcast\\] \\[Server\\] Alex got gold");
        // Joining releases the parked job, after which the stub must record it as completed.
        StandIn.until(store, s -> s.getAsJsonObject("jobs").getAsJsonObject("gold").get("status").getAsString().equals("completed"));
    }

    @Test
    void quittingPartWayFailsTheJobInsteadOfParkingItForAWholeRedelivery() throws Exception {
        server.send("join Notch").await("Notch joined the game");
        StandIn.admin(store, "/stub/jobs", "{\"id\":\"kit\",\"username\":\"Notch\",\"commands\":[{\"command\":\"say Notch got part one\"},"
                + "{\"command\":\"say Notch got part two\",\"delaySeconds\":2}]}");
        // Waiting for part one makes the quit fall inside the two-second delay before part two.
        server.send("fracturedstore poll").await("\\[broadcast\\] \\[Server\\] Notch got part one");
        server.send("quit Notch");
        JsonObject kit = job("kit");
        assertEquals("failed", kit.get("status").getAsString());
        // Only the first step produced a result, and the job ends failed instead of parked.
        assertEquals(1, kit.getAsJsonArray("results").size());
    }

    @Test
    void unknownAndUnsafeCommandsFailWithoutRunning() throws Exception {
        // The jobs endpoint takes an array here and queues three jobs at once; the third command
        // has a newline followed by a second command.
        StandIn.admin(store, "/stub/jobs", "[{\"id\":\"typo\",\"username\":\"Steve\",\"commands\":[{\"command\":\"nosuchcommand x\"}]},"
                + "{\"id\":\"slash\",\"username\":\"Steve\",\"commands\":[{\"command\":\"/say slash\"}]},"
                + "{\"id\":\"inject\",\"username\":\"Steve\",\"commands\":[{\"command\":\"say a\\nop Steve\"}]}]");
        server.send("fracturedstore poll");
        assertTrue(job("typo").get("error").getAsString().contains("does not recognise"));
        assertTrue(job("slash").get("error").getAsString().contains("starts with '/'"));
        assertTrue(job("inject").get("error").getAsString().contains("control character"));
        for (String id : new String[]{"typo", "slash", "inject"}) assertEquals("failed", job(id).get("status").getAsString());
        // Neither the slash command nor the command after the newline may have reached the
        // console.
        assertFalse(server.output().contains("[broadcast] [Server] slash") || server.output().contains("Made Steve a server operator"));
    }
}
