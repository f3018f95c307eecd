package com.sylerex.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Assumptions;

/**
 * Test helper: the MariaDB database that .ci/run starts (user fs, password fs, database
 * fractured_test on localhost:3306). Tests needing it are skipped when it is not running,
 * unless FRS_MYSQL_REQUIRED=1 (as in CI), where they fail.
 */
public final class MariaDb {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 3306;
    public static final String DATABASE = "fractured_test";
    public static final String USER = "fs";
    public static final String PASSWORD = "fs";

    private MariaDb() {}

    /** Skips (or fails in CI) when MariaDB is not reachable, then drops the tables with the prefix. */
    public static void fresh(String tablePrefix) throws SQLException {
        String url = "jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE + "?allowPublicKeyRetrieval=true&useSSL=false";
        try (Connection c = DriverManager.getConnection(url, USER, PASSWORD); Statement st = c.createStatement()) {
            var tables = c.getMetaData().getTables(DATABASE, null, tablePrefix + "%", null);
            while (tables.next()) st.execute("DROP TABLE " + tables.getString("TABLE_NAME"));
        } catch (SQLException e) {
            if ("1".equals(System.getenv("FRS_MYSQL_REQUIRED"))) throw e;
            Assumptions.abort("MariaDB is not running: " + e.getMessage());
        }
    }

    /** The votes: section of config.yml pointed at this database. */
    public static String[] votesConfig() {
        return new String[]{"type: sqlite", "type: mysql", "user: root", "user: " + USER,
                "password: \"\"", "password: " + PASSWORD, "database: fractured", "database: " + DATABASE};
    }
}
