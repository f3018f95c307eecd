/*
 * Stores moderation bans, warnings and a roster of servers seen through recent heartbeats, in
 * either SQLite or MySQL, over one JDBC connection that is opened lazily and reopened when needed.
 * The two factory methods build the connection URL, and init must run before any other call so the
 * tables and indexes exist. Every public method is synchronized on the instance, so callers take
 * turns on the shared connection. A scope string decides which servers a ban or warning applies
 * to. Warnings are handed out by claimWarns, which marks each one delivered with a conditional
 * update.
 */
package com.sylerex.store.mod;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ModStore implements AutoCloseable {
    /**
     * One ban row; an expiresAt of zero or less means it never expires, matching the test used by
     * activeBans.
     */
    public record Ban(long id, String name, String reason, String by, String scope,
                      long createdAt, long expiresAt) {
        public boolean permanent() { return expiresAt <= 0; }
        public boolean covers(String serverId) { return ModStore.covers(scope, serverId); }
    }
    /**
     * One warning row; whether and where it was delivered is kept only in the table.
     */
    public record Warn(long id, String name, String message, String by, String scope, long createdAt) {}

    private final String url, user, password;
    private final boolean mysql;
    /**
     * Guarded by the instance lock; conn() replaces it when it is closed or invalid, and close()
     * clears it.
     */
    private Connection connection;

    private ModStore(String url, String user, String password, boolean mysql) {
        this.url = url; this.user = user; this.password = password; this.mysql = mysql;
    }

    /**
     * SQLite takes no credentials, so user and password stay null and conn() uses the URL-only
     * getConnection.
     */
    public static ModStore sqlite(File file) {
        return new ModStore("jdbc:sqlite:" + file.getAbsolutePath(), null, null, false);
    }

    public static ModStore mysql(String host, int port, String database, String user, String password, boolean ssl) {
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + ssl + "&allowPublicKeyRetrieval=true&characterEncoding=utf8"
                + "&connectTimeout=8000&socketTimeout=15000";
        return new ModStore(url, user, password, true);
    }

    /**
     * A null scope or "*" covers every server; otherwise the scope is a comma list matched after
     * trimming and ignoring case, so "lobby, Survival" covers "survival".
     */
    public static boolean covers(String scope, String serverId) {
        if (scope == null || scope.equals("*")) return true;
        for (String s : scope.split(",")) if (s.trim().equalsIgnoreCase(serverId)) return true;
        return false;
    }

    /**
     * Reuses the connection unless it is closed or fails a validity check that waits up to 2
     * seconds; the old one is closed first, ignoring errors.
     */
    private synchronized Connection conn() throws SQLException {
        if (connection == null || connection.isClosed() || !connection.isValid(2)) {
            if (connection != null) try { connection.close(); } catch (SQLException ignored) {}
            try {
                // Loading the driver class explicitly turns a missing driver jar into an
                // SQLException with a readable message.
                Class.forName(mysql ? "com.mysql.cj.jdbc.Driver" : "org.sqlite.JDBC");
            } catch (ClassNotFoundException ex) {
                throw new SQLException("The " + (mysql ? "MySQL" : "SQLite")
                        + " driver is not available on this server.", ex);
            }
            connection = mysql ? DriverManager.getConnection(url, user, password)
                               : DriverManager.getConnection(url);
        }
        return connection;
    }

    public synchronized void init() throws SQLException {
        // The auto-increment id column is declared differently in the two dialects.
        String id = mysql ? "BIGINT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        try (Statement st = conn().createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS fr_mod_servers ("
                    + "server_id VARCHAR(64) PRIMARY KEY, last_seen BIGINT NOT NULL)");
            // A revoked ban keeps its row with active set to 0, and unban fills revoked_by and
            // revoked_at.
            st.execute("CREATE TABLE IF NOT EXISTS fr_mod_bans (id " + id + ", "
                    + "name_key VARCHAR(32) NOT NULL, name VARCHAR(32) NOT NULL, "
                    + "reason VARCHAR(300) NOT NULL, by_name VARCHAR(32) NOT NULL, "
                    + "scope VARCHAR(255) NOT NULL, created_at BIGINT NOT NULL, "
                    + "expires_at BIGINT NOT NULL, active INT NOT NULL DEFAULT 1, "
                    + "revoked_by VARCHAR(32) NULL, revoked_at BIGINT NULL"
                    + (mysql ? ", KEY idx_fr_mod_bans (name_key, active)" : "") + ")");
            // delivered_at and delivered_on stay null until claimWarns claims the warning.
            st.execute("CREATE TABLE IF NOT EXISTS fr_mod_warns (id " + id + ", "
                    + "name_key VARCHAR(32) NOT NULL, name VARCHAR(32) NOT NULL, "
                    + "message VARCHAR(500) NOT NULL, by_name VARCHAR(32) NOT NULL, "
                    + "scope VARCHAR(255) NOT NULL, created_at BIGINT NOT NULL, "
                    + "delivered_at BIGINT NULL, delivered_on VARCHAR(64) NULL"
                    + (mysql ? ", KEY idx_fr_mod_warns (name_key, delivered_at)" : "") + ")");
            // Both statements use IF NOT EXISTS, so init can run again on every start.
            if (!mysql) {
                // SQLite does not accept inline KEY clauses.
                st.execute("CREATE INDEX IF NOT EXISTS idx_fr_mod_bans ON fr_mod_bans (name_key, active)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_fr_mod_warns ON fr_mod_warns (name_key, delivered_at)");
            }
        }
    }

    /**
     * Updates the server's last_seen and inserts a row only when no existing row matched.
     */
    public synchronized void heartbeat(String serverId) throws SQLException {
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE fr_mod_servers SET last_seen = ? WHERE server_id = ?")) {
            ps.setLong(1, now); ps.setString(2, serverId);
            if (ps.executeUpdate() > 0) return;
        }
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO fr_mod_servers (server_id, last_seen) VALUES (?, ?)")) {
            ps.setString(1, serverId); ps.setLong(2, now); ps.executeUpdate();
        }
    }

    /**
     * Returns server ids whose heartbeat falls inside the window, sorted; with withinMs 60000 at
     * time 1,000,000 it keeps last_seen of 940,000 or more.
     */
    public synchronized List<String> servers(long withinMs) throws SQLException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT server_id FROM fr_mod_servers WHERE last_seen >= ? ORDER BY server_id")) {
            ps.setLong(1, System.currentTimeMillis() - withinMs);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString(1)); }
        }
        return out;
    }

    /**
     * Stamps created_at with the current time and returns the generated id, or 0 if the driver
     * reports no key.
     */
    public synchronized long addBan(String nameKey, String name, String reason, String by,
                                    String scope, long expiresAt) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO fr_mod_bans (name_key, name, reason, by_name, scope, created_at, "
                + "expires_at, active) VALUES (?, ?, ?, ?, ?, ?, ?, 1)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, nameKey); ps.setString(2, name); ps.setString(3, reason);
            ps.setString(4, by); ps.setString(5, scope);
            ps.setLong(6, System.currentTimeMillis()); ps.setLong(7, expiresAt);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) { return keys.next() ? keys.getLong(1) : 0; }
        }
    }

    /**
     * Builds one placeholder per key, so three keys give "?,?,?" and the current time binds to
     * parameter 4. Expired bans still marked active are dropped by the time test. Scope is not
     * checked here; callers can use Ban.covers.
     */
    public synchronized List<Ban> activeBans(Collection<String> nameKeys) throws SQLException {
        List<Ban> out = new ArrayList<>();
        // With no keys the method returns an empty list without querying.
        if (nameKeys.isEmpty()) return out;
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < nameKeys.size(); i++) in.append(i == 0 ? "?" : ",?");
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT id, name, reason, by_name, scope, created_at, expires_at FROM fr_mod_bans "
                + "WHERE active = 1 AND name_key IN (" + in + ") AND (expires_at <= 0 OR expires_at > ?)")) {
            int i = 1;
            for (String k : nameKeys) ps.setString(i++, k);
            ps.setLong(i, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Ban(rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getLong(6), rs.getLong(7)));
            }
        }
        return out;
    }

    /**
     * Revokes every active row for the key, expired or not, and returns how many rows changed, 0
     * if none.
     */
    public synchronized int unban(String nameKey, String by) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "UPDATE fr_mod_bans SET active = 0, revoked_by = ?, revoked_at = ? "
                + "WHERE name_key = ? AND active = 1")) {
            ps.setString(1, by); ps.setLong(2, System.currentTimeMillis()); ps.setString(3, nameKey);
            return ps.executeUpdate();
        }
    }

    /**
     * Stamps created_at with the current time and returns the generated id, or 0 if none is
     * reported.
     */
    public synchronized long addWarn(String nameKey, String name, String message, String by, String scope) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO fr_mod_warns (name_key, name, message, by_name, scope, created_at) "
                + "VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, nameKey); ps.setString(2, name); ps.setString(3, message);
            ps.setString(4, by); ps.setString(5, scope);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) { return keys.next() ? keys.getLong(1) : 0; }
        }
    }

    /** Claims undelivered warnings for the given name keys that cover this server. */
    public synchronized List<Warn> claimWarns(Collection<String> nameKeys, String serverId, long notBefore) throws SQLException {
        // First collects undelivered warnings created at or after notBefore, oldest id first; only
        // those then go through the claim step.
        List<Warn> candidates = new ArrayList<>();
        if (nameKeys.isEmpty()) return candidates;
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < nameKeys.size(); i++) in.append(i == 0 ? "?" : ",?");
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT id, name, message, by_name, scope, created_at FROM fr_mod_warns "
                + "WHERE delivered_at IS NULL AND created_at >= ? AND name_key IN (" + in + ") ORDER BY id")) {
            ps.setLong(1, notBefore);
            int i = 2;
            for (String k : nameKeys) ps.setString(i++, k);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) candidates.add(new Warn(rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getLong(6)));
            }
        }
        List<Warn> won = new ArrayList<>();
        for (Warn w : candidates) {
            // Scope is a comma list, so it is checked in Java rather than in SQL.
            if (!covers(w.scope(), serverId)) continue;
            try (PreparedStatement ps = conn().prepareStatement(
                    "UPDATE fr_mod_warns SET delivered_at = ?, delivered_on = ? "
                    + "WHERE id = ? AND delivered_at IS NULL")) {
                ps.setLong(1, System.currentTimeMillis()); ps.setString(2, serverId); ps.setLong(3, w.id());
                // The update only matches while delivered_at is still null, so if another claimant
                // got the row first it changes 0 rows and the warning is skipped.
                if (ps.executeUpdate() == 1) won.add(w);
            }
        }
        return won;
    }

    @Override
    public synchronized void close() {
        // Clearing the field after closing lets a later conn() open a fresh connection.
        if (connection != null) { try { connection.close(); } catch (SQLException ignored) {} connection = null; }
    }
}
