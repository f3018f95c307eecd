/*
 * Runs each VoteStore rule once on a SQLite file in the temporary folder and once on MariaDB, both
 * opened by the same helper. After init, the tests record votes with recordVote, hand them out
 * with claim, report steps with progress and free them with release, then check the counts the
 * store gives back. The first test covers duplicate receipts and the pending cap, the second claim
 * leases and stored settings.
 */
package com.sylerex.store.vote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylerex.store.MariaDb;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The vote store's rules on both dialects: duplicate receipts, a full queue, claim leases, settings. */
class VoteStoreTest {

    @TempDir
    Path dir;

    /**
     * Any type other than sqlite calls MariaDb.fresh("fr_vote_") and then connects to the shared
     * MariaDB test database.
     */
    private VoteStore open(String type) throws SQLException {
        if (type.equals("sqlite")) return VoteStore.sqlite(dir.resolve("votes.db").toFile());
        MariaDb.fresh("fr_vote_");
        return VoteStore.mysql(MariaDb.HOST, MariaDb.PORT, MariaDb.DATABASE, MariaDb.USER, MariaDb.PASSWORD, false);
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void duplicateReceiptAndFullQueueRecordNothing(String type) throws Exception {
        try (VoteStore store = open(type)) {
            store.init();
            // With a cap of 2: r1 gives a new id, r1 again gives 0 as a duplicate, r2 fills the
            // queue, and r3 is refused with an SQLException.
            assertTrue(store.recordVote("r1", "steve", "Steve", "TopSites", true, false, 2) > 0);
            assertEquals(0, store.recordVote("r1", "steve", "Steve", "TopSites", true, false, 2));
            assertTrue(store.recordVote("r2", "steve", "Steve", "TopSites", true, false, 2) > 0);
            assertThrows(SQLException.class, () -> store.recordVote("r3", "steve", "Steve", "TopSites", true, false, 2));
            assertEquals(2, store.pendingCount("steve"));
            assertEquals(2, store.eventsAfter(0, 10).size());
            // The refused receipt was rolled back, so it is taken once there is room.
            store.claim("steve", "lobby", 0, 1).forEach(c -> done(store, c.id()));
            assertTrue(store.recordVote("r3", "steve", "Steve", "TopSites", true, false, 2) > 0);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void claimIsLeasedToOneServerUntilReleased(String type) throws Exception {
        try (VoteStore store = open(type)) {
            store.init();
            store.recordVote("r1", "alex", "Alex", "TopSites", true, false, 50);
            List<VoteStore.Claim> lobby = store.claim("alex", "lobby", 0, 10);
            assertEquals(1, lobby.size());
            assertTrue(store.claim("alex", "survival", 0, 10).isEmpty());
            // With the last flag false, one step is stored without finishing the claim, so the
            // read-back gives 1 and the claim stays open for release.
            store.progress(lobby.get(0).id(), "lobby", false, 1, false);
            assertEquals(1, store.progress(lobby.get(0).id(), "lobby", false));
            store.release(lobby.get(0).id(), "lobby", false);
            List<VoteStore.Claim> survival = store.claim("alex", "survival", 0, 10);
            assertEquals(1, survival.size());
            // The lease moved, so the first server can no longer report progress.
            assertThrows(SQLException.class, () -> store.progress(lobby.get(0).id(), "lobby", false, 1, true));
            // The second put overwrites the first under the same key, and the defaults must come
            // back equal after a JSON round trip.
            store.putSetting("vote-settings", "{}");
            store.putSetting("vote-settings", VoteSettings.defaults().toJson());
            assertEquals(VoteSettings.defaults(), VoteSettings.fromJson(store.getSetting("vote-settings")));
        }
    }

    /**
     * Wraps the checked SQLException in an AssertionError so the call fits inside forEach; the
     * last flag true finishes the claim and frees room in the queue.
     */
    private static void done(VoteStore store, long id) {
        try {
            store.progress(id, "lobby", false, 1, true);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }
}
