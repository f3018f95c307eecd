/*
 * Tests ModStore directly, with no server: the static scope matcher, warnings claimed through two
 * SQLite stores sharing one file, and bans and server heartbeats in a database prepared by
 * MariaDb.fresh. A null scope or "*" covers any server. Otherwise the scope is a comma-separated
 * list, trimmed and matched without regard to case.
 */
package com.sylerex.store.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylerex.store.MariaDb;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The moderation store's rules: scopes, warnings claimed once across servers, bans on MySQL. */
class ModStoreTest {

    @TempDir
    Path dir;

    @Test
    void scopeMatchesWildcardAndTrimmedCaseInsensitiveLists() {
        assertTrue(ModStore.covers(null, "lobby"));
        assertTrue(ModStore.covers("*", "lobby"));
        assertTrue(ModStore.covers(" lobby, Survival", "survival"));
        assertFalse(ModStore.covers("lobby,creative", "survival"));
        // A ban scoped to lobby alone does not cover survival.
        assertFalse(new ModStore.Ban(1, "A", "r", "b", "lobby", 0, 0).covers("survival"));
    }

    @Test
    void warningIsClaimedOnceAcrossTwoServersSharingADatabase() throws Exception {
        // Two stores open the same database file, as two servers would.
        try (ModStore lobby = ModStore.sqlite(dir.resolve("moderation.db").toFile());
             ModStore survival = ModStore.sqlite(dir.resolve("moderation.db").toFile())) {
            lobby.init();
            survival.init();
            lobby.addWarn("steve", "Steve", "stop that", "Mod", "*");
            lobby.addWarn("steve", "Steve", "only there", "Mod", "survival");
            // Lobby claims only the "*" warning and leaves the survival one for survival; a second
            // claim by lobby then finds nothing.
            List<ModStore.Warn> first = lobby.claimWarns(List.of("steve"), "lobby", 0);
            assertEquals(List.of("stop that"), first.stream().map(ModStore.Warn::message).toList());
            List<ModStore.Warn> second = survival.claimWarns(List.of("steve"), "survival", 0);
            assertEquals(List.of("only there"), second.stream().map(ModStore.Warn::message).toList());
            assertTrue(lobby.claimWarns(List.of("steve"), "lobby", 0).isEmpty());
        }
    }

    @Test
    void mysqlStoreKeepsActiveBansUntilUnbannedOrExpired() throws Exception {
        MariaDb.fresh("fr_mod_");
        try (ModStore store = ModStore.mysql(MariaDb.HOST, MariaDb.PORT, MariaDb.DATABASE, MariaDb.USER, MariaDb.PASSWORD, false)) {
            store.init();
            store.init(); // a second start finds the tables in place
            store.addBan("alex", "Alex", "spam", "Mod", "survival", 0);
            // Bob's ban expired a second ago, so only Alex's is active, and its expiry of 0 marks
            // it permanent.
            store.addBan("bob", "Bob", "old", "Mod", "*", System.currentTimeMillis() - 1000);
            List<ModStore.Ban> active = store.activeBans(List.of("alex", "bob"));
            assertEquals(List.of("Alex"), active.stream().map(ModStore.Ban::name).toList());
            assertTrue(active.get(0).permanent());
            store.heartbeat("lobby");
            store.heartbeat("survival");
            // Both heartbeats were just sent, so both servers fall inside the 60 000 ms window.
            assertEquals(List.of("lobby", "survival"), store.servers(60_000));
            // unban returns the number of bans it lifted, here Alex's single ban.
            assertEquals(1, store.unban("alex", "Mod"));
            assertTrue(store.activeBans(List.of("alex")).isEmpty());
        }
    }
}
