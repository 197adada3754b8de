/*
 * Stores a database as rows of one SQL key/value table over JDBC: load creates the table if needed
 * and reads every row into a map, and apply writes one batch of changes inside a single
 * transaction. Every operation holds the same lock, and connection() reopens the connection
 * whenever it is missing, closed or fails its validity check.
 */
package dev.sytevel.vextent.core.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL backend (sqlite / mysql / mariadb) over plain JDBC. A single key/value table; the whole
 * bag is loaded at once and flushed as deletes + upserts in a transaction. The connection is
 * lazily (re)established and checked for validity before each use.
 */
public final class JdbcBackend implements Backend {
    private final String id, url, user, password, table, kind;
    private Connection conn;
    private final Object lock = new Object();

    public JdbcBackend(String id, String kind, String url, String user, String password, String table) {
        this.id = id; this.kind = kind; this.url = url; this.user = user; this.password = password;
        // The table name is pasted into the SQL text, so every character other than letters,
        // digits and underscore becomes "_", e.g. "vextent_my-db" becomes "vextent_my_db".
        this.table = table.replaceAll("[^A-Za-z0-9_]", "_");
    }

    @Override public String id() { return id; }
    @Override public String kind() { return kind; }

    /** The lock guarding the connection. */
    public Object lock() { return lock; }

    /** The live connection, reconnecting if needed. */
    public Connection connection() throws SQLException {
        synchronized (lock) {
            // The null check comes first so isClosed and valid() are never called on a null
            // connection.
            if (conn == null || conn.isClosed() || !valid()) {
                // An unresponsive connection is closed before it is replaced.
                close();
                // A null or empty user selects the URL-only overload, which is what the sqlite
                // case gets, since it passes no credentials.
                conn = (user != null && !user.isEmpty())
                        ? DriverManager.getConnection(url, user, password)
                        : DriverManager.getConnection(url);
            }
            return conn;
        }
    }

    /** True if the connection still answers. */
    private boolean valid() {
        // Waits at most 2 seconds for an answer; a thrown SQLException counts as invalid, which
        // makes connection() reconnect.
        try { return conn.isValid(2); } catch (SQLException e) { return false; }
    }

    @Override
    public Map<String, String> load() throws SQLException {
        synchronized (lock) {
            Connection c = connection();
            try (Statement st = c.createStatement()) {
                // apply never creates the table, so on a new database it relies on load having run
                // first.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (k VARCHAR(255) NOT NULL PRIMARY KEY, v TEXT)");
            }
            Map<String, String> out = new HashMap<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT k,v FROM " + table)) {
                while (rs.next()) out.put(rs.getString(1), rs.getString(2));
            }
            return out;
        }
    }

    @Override
    public void apply(Collection<String> deletePrefixes, Map<String, String> upserts) throws SQLException {
        synchronized (lock) {
            Connection c = connection();
            // The previous auto-commit mode is saved so the finally block can restore it on the
            // shared connection.
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                if (!deletePrefixes.isEmpty()) {
                    // k = prefix (the exact key itself) OR k LIKE 'prefix.%' (nested paths, not siblings).
                    try (PreparedStatement ps = c.prepareStatement(
                            "DELETE FROM " + table + " WHERE k=? OR k LIKE ? ESCAPE '!'")) {
                        for (String p : deletePrefixes) {
                            ps.setString(1, p);
                            // Escaping makes the pattern literal: prefix "a_b" becomes "a!_b.%",
                            // which matches "a_b.x" but not "aXb.x" or "a_bc".
                            ps.setString(2, p.replace("!", "!!").replace("%", "!%").replace("_", "!_") + ".%");
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
                List<String> dels = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement(
                        "REPLACE INTO " + table + " (k,v) VALUES (?,?)")) {
                    int n = 0;
                    for (var e : upserts.entrySet()) {
                        // Null values mean deletion; they are collected and removed after the
                        // REPLACE batch.
                        if (e.getValue() == null) { dels.add(e.getKey()); continue; }
                        ps.setString(1, e.getKey()); ps.setString(2, e.getValue()); ps.addBatch();
                        // Sends the batch every 500 rows; the executeBatch after the loop sends
                        // whatever remains.
                        if (++n % 500 == 0) ps.executeBatch();
                    }
                    ps.executeBatch();
                }
                if (!dels.isEmpty()) {
                    try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE k=?")) {
                        for (String k : dels) { ps.setString(1, k); ps.addBatch(); }
                        ps.executeBatch();
                    }
                }
                c.commit();
            } catch (SQLException e) {
                // Rolling back undoes any deletes or upserts already run; a failing rollback is
                // swallowed so the original exception is the one rethrown.
                try { c.rollback(); } catch (SQLException ignored) {}
                throw e;
            } finally {
                try { c.setAutoCommit(auto); } catch (SQLException ignored) {}
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // conn is set to null even if close fails, so the next connection() call always opens
            // a new one.
            try { if (conn != null) conn.close(); } catch (SQLException ignored) {}
            conn = null;
        }
    }
}
