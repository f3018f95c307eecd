/*
 * Keeps vote receipts, a vote event log, per-player reward queues and per-server key rewards in
 * SQLite or MySQL through one shared JDBC connection. All public methods are synchronized on the
 * instance and reach the database through conn, which opens or replaces the connection as needed.
 * init has to run before the other methods because their SQL relies on the tables and the
 * next_command and delivery_state columns it creates. recordVote writes a receipt, a queued
 * reward, a key and an event in one transaction. Servers then take 120-second leases with claim or
 * claimKeys, report each step through progress, and either finish a row as DELIVERED or hand it
 * back with release; prune deletes old rows.
 */
package com.sylerex.store.vote;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class VoteStore implements AutoCloseable {
    /**
     * Each record carries a row id with the username and service read from that row; for KeyClaim
     * the id is the fr_vote_keys id.
     */
    public record Event(long id, String username, String service) {}
    public record Claim(long id, String username, String service) {}
    public record KeyClaim(long id, String username, String service) {}

    /**
     * The mysql flag selects the driver class, the auto-increment syntax, where indexes are
     * declared, and whether conn passes the user and password.
     */
    private final String url; private final String user; private final String password; private final boolean mysql;
    /**
     * Opened lazily by conn, replaced when it is closed or no longer valid, and set to null by
     * close.
     */
    private Connection connection;
    private VoteStore(String url, String user, String password, boolean mysql) { this.url=url; this.user=user; this.password=password; this.mysql=mysql; }
    /**
     * SQLite needs only the absolute file path; the user and password stay null and conn never
     * passes them.
     */
    public static VoteStore sqlite(File file) { return new VoteStore("jdbc:sqlite:"+file.getAbsolutePath(), null, null, false); }
    public static VoteStore mysql(String host, int port, String database, String user, String password, boolean ssl) {
        // The timeouts are in milliseconds, so the connect timeout is 8 seconds and the socket
        // timeout is 15 seconds; useSSL takes the ssl argument.
        String url="jdbc:mysql://"+host+":"+port+"/"+database+"?useSSL="+ssl+"&allowPublicKeyRetrieval=true&characterEncoding=utf8&connectTimeout=8000&socketTimeout=15000";
        return new VoteStore(url, user, password, true);
    }
    public boolean isMysql() { return mysql; }

    /**
     * A connection is reused until it is closed or fails isValid within 2 seconds; the stale one
     * is closed first, with any error ignored, before a new one is opened.
     */
    private synchronized Connection conn() throws SQLException {
        if(connection==null || connection.isClosed() || !connection.isValid(2)) {
            if(connection!=null) { try{connection.close();}catch(SQLException ignored){} }
            // Loading the driver class by name lets DriverManager find it; a missing driver is
            // rethrown as SQLException so callers handle one exception type.
            try { Class.forName(mysql ? "com.mysql.cj.jdbc.Driver" : "org.sqlite.JDBC"); }
            catch (ClassNotFoundException e) { throw new SQLException("The " + (mysql ? "MySQL" : "SQLite") + " driver is not available on this server.", e); }
            connection = mysql ? DriverManager.getConnection(url, user, password) : DriverManager.getConnection(url);
        }
        return connection;
    }

    public synchronized void init() throws SQLException {
        // The two dialects spell an auto-increment key differently, and the same column clause is
        // reused for events, pending rows and keys.
        String ai = mysql ? "BIGINT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        try(Statement st=conn().createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS fr_vote_receipts (receipt_id VARCHAR(64) PRIMARY KEY, created_at BIGINT NOT NULL)");
            st.execute("CREATE TABLE IF NOT EXISTS fr_vote_events (id "+ai+", username VARCHAR(32) NOT NULL, service VARCHAR(80) NOT NULL, created_at BIGINT NOT NULL)");
            // MySQL takes the index inside CREATE TABLE; for SQLite the same index is created
            // separately further down.
            st.execute("CREATE TABLE IF NOT EXISTS fr_vote_pending (id "+ai+", name_key VARCHAR(32) NOT NULL, username VARCHAR(32) NOT NULL, service VARCHAR(80) NOT NULL, created_at BIGINT NOT NULL, claimed_by VARCHAR(64) NULL, claimed_at BIGINT NULL"+(mysql?", KEY idx_fr_pending_name (name_key, claimed_at)":"")+")");
            st.execute("CREATE TABLE IF NOT EXISTS fr_vote_config (cfg_key VARCHAR(64) PRIMARY KEY, cfg_value TEXT NOT NULL, updated_at BIGINT NOT NULL)");
            st.execute("CREATE TABLE IF NOT EXISTS fr_vote_keys (id "+ai+", name_key VARCHAR(32) NOT NULL, username VARCHAR(32) NOT NULL, service VARCHAR(80) NOT NULL, created_at BIGINT NOT NULL"+(mysql?", KEY idx_fr_keys_name (name_key, created_at)":"")+")");
            // The composite key allows one claim row per key and server, and claimKeys relies on a
            // failed insert to detect that such a row already exists.
            st.execute("CREATE TABLE IF NOT EXISTS fr_vote_key_claims (key_id BIGINT NOT NULL, server_id VARCHAR(64) NOT NULL, claimed_at BIGINT NOT NULL, PRIMARY KEY (key_id, server_id))");
            st.execute("CREATE TABLE IF NOT EXISTS fr_vote_key_servers (server_id VARCHAR(64) PRIMARY KEY, registered_at BIGINT NOT NULL)");
            if(!mysql) {
                st.execute("CREATE INDEX IF NOT EXISTS idx_fr_keys_name ON fr_vote_keys (name_key, created_at)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_fr_pending_name ON fr_vote_pending (name_key, claimed_at)");
            }
        }
        // Runs after the tables exist so that older tables missing the delivery columns are
        // upgraded on every start.
        deliveryColumns("fr_vote_pending", false);
        deliveryColumns("fr_vote_key_claims", true);
    }

    // Adds the delivery-tracking columns to tables created without them; rows that were
    // already claimed before the columns existed are marked as delivered.
    private void deliveryColumns(String table, boolean keys) throws SQLException {
        try(Statement st=conn().createStatement()) {
            // The ALTER runs on every init; a duplicate-column error is swallowed so repeated
            // calls succeed, and any other error is rethrown.
            try { st.execute("ALTER TABLE "+table+" ADD COLUMN next_command INT NOT NULL DEFAULT 0"); }
            catch(SQLException e) { if(!duplicateColumn(e)) throw e; }
            try { st.execute("ALTER TABLE "+table+" ADD COLUMN delivery_state VARCHAR(16) NOT NULL DEFAULT 'PENDING'");
                  // This UPDATE runs only when the ALTER just above it succeeded, so rows are
                  // backfilled once; every old key claim counts as delivered, but only claimed
                  // pending rows do.
                  st.execute("UPDATE "+table+" SET delivery_state='DELIVERED' WHERE "+(keys?"1=1":"claimed_at IS NOT NULL")); }
            catch(SQLException e) { if(!duplicateColumn(e)) throw e; }
        }
    }

    private boolean duplicateColumn(SQLException e) {
        // Matches SQLSTATE 42S21 or error code 1060, and falls back to the message text for
        // drivers that set neither; String.valueOf avoids a failure on a null message.
        return "42S21".equals(e.getSQLState()) || e.getErrorCode()==1060 || String.valueOf(e.getMessage()).toLowerCase().contains("duplicate column");
    }

    /**
     * Returns the new event id, or 0 when the receipt id was already stored, so a repeated receipt
     * adds no second reward.
     */
    public synchronized long recordVote(String receiptId, String nameKey, String username, String service, boolean coins, boolean keys, int maxQueue) throws SQLException {
        // Auto-commit is off so that the receipt, pending row, key and event commit or roll back
        // together; finally switches it back on because the connection is shared.
        Connection c=conn(); c.setAutoCommit(false);
        try {
            try(PreparedStatement ps=c.prepareStatement("INSERT INTO fr_vote_receipts(receipt_id,created_at) VALUES(?,?)")) {
                ps.setString(1,receiptId); ps.setLong(2,System.currentTimeMillis());
                try { ps.executeUpdate(); } catch(SQLException duplicate) {
                    // These codes are the unique-key violation signals, so a second insert of the
                    // same receipt rolls back and returns 0 instead of failing.
                    if(duplicate.getErrorCode()==1062 || duplicate.getErrorCode()==19 || "23505".equals(duplicate.getSQLState())) { c.rollback(); return 0L; }
                    throw duplicate;
                }
            }
            // Throwing here sends control to the rollback below, which also removes the receipt
            // row, so a later call with the same receipt id is not treated as a duplicate.
            if(coins && !addPending(nameKey, username, service, maxQueue)) throw new SQLException("Vote queue is full; receipt remains in the local inbox until space is available");
            if(keys) addKey(nameKey, username, service);
            // addEvent uses the same connection, so its insert belongs to this transaction and
            // commit covers it.
            long event=addEvent(username, service); c.commit(); return event;
        } catch(SQLException e) { c.rollback(); throw e; } finally { c.setAutoCommit(true); }
    }

    /**
     * Returns the generated id, or 0 if the driver reports no generated key.
     */
    public synchronized long addEvent(String username, String service) throws SQLException {
        try(PreparedStatement ps=conn().prepareStatement("INSERT INTO fr_vote_events (username, service, created_at) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, username); ps.setString(2, service); ps.setLong(3, System.currentTimeMillis()); ps.executeUpdate();
            try(ResultSet keys=ps.getGeneratedKeys()) { return keys.next()?keys.getLong(1):0; }
        }
    }

    public synchronized long latestEventId() throws SQLException {
        // MAX over an empty table yields NULL, which getLong reads as 0.
        try(Statement st=conn().createStatement(); ResultSet rs=st.executeQuery("SELECT MAX(id) FROM fr_vote_events")) { return rs.next()?rs.getLong(1):0; }
    }

    /**
     * Cursor paging: pass the highest id already seen and the results come back in ascending id
     * order; for example, id 0 with limit 50 returns the first 50 events, and the last id becomes
     * the next cursor.
     */
    public synchronized List<Event> eventsAfter(long id, int limit) throws SQLException {
        List<Event> out=new ArrayList<>();
        try(PreparedStatement ps=conn().prepareStatement("SELECT id, username, service FROM fr_vote_events WHERE id > ? ORDER BY id LIMIT ?")) {
            ps.setLong(1,id); ps.setInt(2,limit);
            try(ResultSet rs=ps.executeQuery()) { while(rs.next()) out.add(new Event(rs.getLong(1), rs.getString(2), rs.getString(3))); }
        }
        return out;
    }

    public synchronized boolean addPending(String nameKey, String username, String service, int maxQueue) throws SQLException {
        // The queue is full once the undelivered rows for nameKey reach maxQueue; with maxQueue 5
        // and five PENDING or CLAIMED rows this returns false without inserting, and a maxQueue of
        // 0 always refuses.
        if(pendingCount(nameKey) >= maxQueue) return false;
        try(PreparedStatement ps=conn().prepareStatement("INSERT INTO fr_vote_pending (name_key, username, service, created_at) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, nameKey); ps.setString(2, username); ps.setString(3, service); ps.setLong(4, System.currentTimeMillis()); ps.executeUpdate(); return true;
        }
    }

    public synchronized int pendingCount(String nameKey) throws SQLException {
        try(PreparedStatement ps=conn().prepareStatement("SELECT COUNT(*) FROM fr_vote_pending WHERE name_key = ? AND delivery_state <> 'DELIVERED'")) {
            ps.setString(1, nameKey);
            try(ResultSet rs=ps.executeQuery()) { return rs.next()?rs.getInt(1):0; }
        }
    }

    /**
     * Works in two passes: it selects candidate rows, then claims each one with a conditional
     * UPDATE, and returns only the rows where exactly one row changed, so a server that claimed in
     * between keeps the row.
     */
    public synchronized List<Claim> claim(String nameKey, String serverId, long notBefore, int limit) throws SQLException {
        List<Claim> candidates=new ArrayList<>();
        // A lease lasts 120000 ms; a claimed row whose claimed_at is older than now minus two
        // minutes counts as abandoned and can be taken again, while notBefore skips rows created
        // earlier.
        try(PreparedStatement ps=conn().prepareStatement("SELECT id, username, service FROM fr_vote_pending WHERE name_key = ? AND delivery_state <> 'DELIVERED' AND (claimed_at IS NULL OR claimed_at < "+(System.currentTimeMillis()-120000L)+") AND created_at >= ? ORDER BY id LIMIT ?")) {
            ps.setString(1,nameKey); ps.setLong(2,notBefore); ps.setInt(3,limit);
            try(ResultSet rs=ps.executeQuery()) { while(rs.next()) candidates.add(new Claim(rs.getLong(1), rs.getString(2), rs.getString(3))); }
        }
        List<Claim> won=new ArrayList<>();
        for(Claim c:candidates) {
            // The UPDATE repeats the lease and delivery checks so that a row taken by another
            // server after the SELECT matches nothing here.
            try(PreparedStatement ps=conn().prepareStatement("UPDATE fr_vote_pending SET claimed_by = ?, claimed_at = ?, delivery_state='CLAIMED' WHERE id = ? AND delivery_state <> 'DELIVERED' AND (claimed_at IS NULL OR claimed_at < "+(System.currentTimeMillis()-120000L)+")")) {
                ps.setString(1, serverId); ps.setLong(2, System.currentTimeMillis()); ps.setLong(3, c.id());
                if(ps.executeUpdate()==1) won.add(c);
            }
        }
        return won;
    }

    /**
     * One key row per vote is shared by all servers, and each server records its own delivery of
     * it in fr_vote_key_claims.
     */
    public synchronized void addKey(String nameKey, String username, String service) throws SQLException {
        try(PreparedStatement ps=conn().prepareStatement("INSERT INTO fr_vote_keys (name_key, username, service, created_at) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, nameKey); ps.setString(2, username); ps.setString(3, service); ps.setLong(4, System.currentTimeMillis()); ps.executeUpdate();
        }
    }

    // Returns the server's registration time, registering it with the current time on first contact.
    public synchronized long registerKeyServer(String serverId) throws SQLException {
        try(PreparedStatement ps=conn().prepareStatement("SELECT registered_at FROM fr_vote_key_servers WHERE server_id = ?")) {
            ps.setString(1, serverId);
            try(ResultSet rs=ps.executeQuery()) { if(rs.next()) return rs.getLong(1); }
        }
        long now=System.currentTimeMillis();
        try(PreparedStatement ps=conn().prepareStatement("INSERT INTO fr_vote_key_servers (server_id, registered_at) VALUES (?, ?)")) {
            ps.setString(1, serverId); ps.setLong(2, now); ps.executeUpdate();
        }
        return now;
    }

    /**
     * Candidates are keys with no claim row for this server that is either delivered or leased
     * within the last 120 seconds; each one is then claimed by insert, or by taking over an
     * expired or released row.
     */
    public synchronized List<KeyClaim> claimKeys(String nameKey, String serverId, long notBefore, int limit) throws SQLException {
        List<KeyClaim> candidates=new ArrayList<>();
        try(PreparedStatement ps=conn().prepareStatement("SELECT k.id, k.username, k.service FROM fr_vote_keys k WHERE k.name_key = ? AND k.created_at >= ? AND NOT EXISTS (SELECT 1 FROM fr_vote_key_claims c WHERE c.key_id = k.id AND c.server_id = ? AND (c.delivery_state = 'DELIVERED' OR c.claimed_at >= "+(System.currentTimeMillis()-120000L)+")) ORDER BY k.id LIMIT ?")) {
            ps.setString(1,nameKey); ps.setLong(2,notBefore); ps.setString(3,serverId); ps.setInt(4,limit);
            try(ResultSet rs=ps.executeQuery()) { while(rs.next()) candidates.add(new KeyClaim(rs.getLong(1), rs.getString(2), rs.getString(3))); }
        }
        List<KeyClaim> won=new ArrayList<>();
        for(KeyClaim c:candidates) {
            try(PreparedStatement ps=conn().prepareStatement("INSERT INTO fr_vote_key_claims (key_id, server_id, claimed_at, delivery_state) VALUES (?, ?, ?, 'CLAIMED')")) {
                ps.setLong(1, c.id()); ps.setString(2, serverId); ps.setLong(3, System.currentTimeMillis()); ps.executeUpdate(); won.add(c);
            } catch(SQLException duplicate) {
                // A row freed by release has claimed_at 0, which is always below now minus 120000,
                // so it can be reclaimed at once; a DELIVERED row never is.
                try(PreparedStatement retry=conn().prepareStatement("UPDATE fr_vote_key_claims SET claimed_at=?, delivery_state='CLAIMED' WHERE key_id=? AND server_id=? AND delivery_state <> 'DELIVERED' AND claimed_at < ?")) {
                    retry.setLong(1,System.currentTimeMillis()); retry.setLong(2,c.id()); retry.setString(3,serverId); retry.setLong(4,System.currentTimeMillis()-120000L);
                    if(retry.executeUpdate()==1) won.add(c);
                }
            }
        }
        return won;
    }

    // Reads the next command index of a claim this server still holds.
    public synchronized int progress(long id, String server, boolean keys) throws SQLException {
        // Key claims are matched by key_id and server_id, pending rows by id and claimed_by, and
        // either only while delivery_state is CLAIMED.
        String table = keys?"fr_vote_key_claims":"fr_vote_pending";
        try(PreparedStatement ps=conn().prepareStatement("SELECT next_command FROM "+table+" WHERE "+(keys?"key_id=? AND server_id=?":"id=? AND claimed_by=?")+" AND delivery_state='CLAIMED'")) {
            ps.setLong(1,id); ps.setString(2,server);
            try(ResultSet rs=ps.executeQuery()) { if(!rs.next()) throw new SQLException("Vote reward lease is no longer owned by this server"); return rs.getInt(1); }
        }
    }

    /**
     * Saves the next command index and renews claimed_at, which restarts the two-minute lease;
     * done moves the row to DELIVERED.
     */
    public synchronized void progress(long id, String server, boolean keys, int next, boolean done) throws SQLException {
        String table = keys?"fr_vote_key_claims":"fr_vote_pending";
        try(PreparedStatement ps=conn().prepareStatement("UPDATE "+table+" SET next_command=?, delivery_state=?, claimed_at=? WHERE "+(keys?"key_id=? AND server_id=?":"id=? AND claimed_by=?")+" AND delivery_state='CLAIMED'")) {
            ps.setInt(1,next); ps.setString(2,done?"DELIVERED":"CLAIMED"); ps.setLong(3,System.currentTimeMillis()); ps.setLong(4,id); ps.setString(5,server);
            // If no row matched, the lease expired and was taken, or it was released, so the
            // caller gets an exception rather than a silent no-op.
            if(ps.executeUpdate()!=1) throw new SQLException("Vote reward lease was lost before acknowledgement");
        }
    }

    /**
     * Returns a held row to PENDING; next_command is kept, so the next owner resumes from the
     * saved index, and a row not held by this server is left unchanged.
     */
    public synchronized void release(long id, String server, boolean keys) throws SQLException {
        String table = keys?"fr_vote_key_claims":"fr_vote_pending";
        // Key claims use 0 because their claimed_at column is NOT NULL; pending rows use NULL,
        // which also makes a released row look never claimed to prune.
        try(PreparedStatement ps=conn().prepareStatement("UPDATE "+table+" SET claimed_at="+(keys?"0":"NULL")+", delivery_state='PENDING' WHERE "+(keys?"key_id=? AND server_id=?":"id=? AND claimed_by=?")+" AND delivery_state='CLAIMED'")) {
            ps.setLong(1,id); ps.setString(2,server); ps.executeUpdate();
        }
    }

    /**
     * Events are kept for one day and delivered pending rows for 30 days after claim; keys, key
     * claims and never-claimed pending rows are removed only when expireDays is positive, so 7
     * gives a cutoff of now minus 604800000 ms.
     */
    public synchronized void prune(int expireDays) throws SQLException {
        long now=System.currentTimeMillis();
        try(PreparedStatement ps=conn().prepareStatement("DELETE FROM fr_vote_events WHERE created_at < ?")) { ps.setLong(1,now-86400000L); ps.executeUpdate(); }
        try(PreparedStatement ps=conn().prepareStatement("DELETE FROM fr_vote_pending WHERE delivery_state='DELIVERED' AND claimed_at < ?")) { ps.setLong(1,now-30L*86400000L); ps.executeUpdate(); }
        if(expireDays>0) {
            // expireDays is widened to long by the multiplication, so large day counts do not
            // overflow int.
            long keyCut=now-expireDays*86400000L;
            try(PreparedStatement ps=conn().prepareStatement("DELETE FROM fr_vote_keys WHERE created_at < ?")) { ps.setLong(1,keyCut); ps.executeUpdate(); }
            // Key claims are aged by claimed_at, not by the key's own created_at.
            try(PreparedStatement ps=conn().prepareStatement("DELETE FROM fr_vote_key_claims WHERE claimed_at < ?")) { ps.setLong(1,keyCut); ps.executeUpdate(); }
        }
        if(expireDays>0) { try(PreparedStatement ps=conn().prepareStatement("DELETE FROM fr_vote_pending WHERE claimed_at IS NULL AND created_at < ?")) { ps.setLong(1,now-expireDays*86400000L); ps.executeUpdate(); } }
    }

    public synchronized String getSetting(String key) throws SQLException {
        // Returns null when the key has no row.
        try(PreparedStatement ps=conn().prepareStatement("SELECT cfg_value FROM fr_vote_config WHERE cfg_key = ?")) { ps.setString(1,key); try(ResultSet rs=ps.executeQuery()){ return rs.next()?rs.getString(1):null; } }
    }

    /**
     * Updates first and inserts only when no row changed, which gives an upsert without
     * dialect-specific SQL.
     */
    public synchronized void putSetting(String key, String value) throws SQLException {
        try(PreparedStatement upd=conn().prepareStatement("UPDATE fr_vote_config SET cfg_value = ?, updated_at = ? WHERE cfg_key = ?")) {
            upd.setString(1,value); upd.setLong(2,System.currentTimeMillis()); upd.setString(3,key); if(upd.executeUpdate()>0) return;
        }
        try(PreparedStatement ins=conn().prepareStatement("INSERT INTO fr_vote_config (cfg_key, cfg_value, updated_at) VALUES (?, ?, ?)")) {
            ins.setString(1,key); ins.setString(2,value); ins.setLong(3,System.currentTimeMillis()); ins.executeUpdate();
        }
    }

    /**
     * Sets the field to null so that a later call through conn opens a fresh connection; errors
     * while closing are ignored.
     */
    @Override
    public synchronized void close() { if(connection!=null) { try{connection.close();}catch(SQLException ignored){} connection=null; } }
}
