/*
 * Runs the in-game store menu and account linking against a linked stub store. The first test
 * shows the menu is unavailable until a catalogue exists. It then loads one, reloads the plugin
 * and clicks from a category to a product and back, ending with a chat link to the product; an
 * unknown icon name falls back to a chest. The second test redeems a link code, checks the stub
 * recorded the player's name-based UUID, and expects a second use to be refused with the store's
 * 400 message.
 */
package com.sylerex.store.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sylerex.store.StandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.store.StubStore;

/** The in-game store browser, /store and /linkaccount against the stub store. */
class MenuTest {

    @TempDir
    Path dir;

    @Test
    void browsingLeadsToAProductLink() throws Exception {
        StubStore store = StandIn.store();
        try (StandIn server = StandIn.create(dir, null).start().link(store)) {
            server.send("join Steve").await("joined");
            // No catalogue has been loaded yet, so the menu refuses to open.
            server.ask("as Steve menu", "\\[to Steve\\] The store is not available right now.");
            StandIn.admin(store, "/stub/catalogue", "{\"categories\":[{\"name\":\"Ranks\",\"icon\":\"DIAMOND\",\"products\":"
                    + "[{\"name\":\"VIP\",\"price\":\"$5.00\",\"description\":\"A rank\",\"icon\":\"GOLD_INGOT\",\"url\":\"https://store.example/vip\"}]},"
                    + "{\"name\":\"Keys\",\"icon\":\"NO_SUCH_ITEM\",\"products\":[]}]}");
            server.ask("fracturedstore reload", "Linked");
            // The catalogue may arrive some time after the reload, so /menu is retried every half
            // second, for up to twenty tries, until the Store inventory opens.
            for (int tries = 0; !server.since().contains("[inventory of Steve] Store"); tries++) {
                if (tries == 20) throw new AssertionError("the catalogue never arrived");
                server.send("as Steve menu");
                Thread.sleep(500);
            }
            server.await("0: DIAMOND \"Ranks\" \\| 1 product\\(s\\)");
            server.await("1: CHEST \"Keys\" \\| 0 product\\(s\\)");
            server.ask("click Steve 0", "0: GOLD_INGOT \"VIP\" \\| Price: \\$5.00 \\| A rank");
            // Clicking slot 8 in the category view brings back the top-level Store inventory.
            server.ask("click Steve 8", "\\[inventory of Steve\\] Store$");
            // The first click opens Ranks and the second picks VIP, which sends the buy link and
            // closes the inventory.
            server.send("click Steve 0").send("click Steve 0").await("\\[to Steve\\] \\[Store\\] Buy VIP: .*<https://store.example/vip>");
            server.await("\\[inventory of Steve\\] closed");
            server.ask("as Steve store", "Visit the store: .*<" + StandIn.url(store) + ">");
            // None of the clicks may have moved an item out of the menu.
            assertFalse(server.output().contains("[Steve took"));
        } finally {
            store.stop();
        }
    }

    @Test
    void accountIsLinkedOnceByItsCode() throws Exception {
        StubStore store = StandIn.store();
        try (StandIn server = StandIn.create(dir, null).start().link(store)) {
            StandIn.admin(store, "/stub/link-codes", "{\"code\":\"ABC123\",\"account\":\"steve@example\"}");
            server.send("join Steve").await("joined");
            server.ask("as Steve linkaccount", "Usage: /linkaccount <code>");
            server.ask("as Steve linkaccount ABC123", "\\[to Steve\\] \\[Store\\] Linked Steve to the website account steve@example.");
            // The expected id is the name-based UUID of "OfflinePlayer:Steve", which the stub must
            // have stored against the code.
            String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
            assertEquals(uuid, StandIn.state(store).getAsJsonObject("linkCodes").getAsJsonObject("ABC123").get("uuid").getAsString());
            server.ask("as Steve linkaccount ABC123", "Could not link your account: Store replied 400: That link code is not valid or was already used.");
        } finally {
            store.stop();
        }
    }
}
