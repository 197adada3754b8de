/*
 * Checks that stored variables survive a restart on every storage backend, that script-declared
 * databases route variable roots and keep them, that scripts can run SQL, and how bad storage
 * settings are reported. A restart is simulated by closing one Harness and opening another on the
 * same temporary folder with the same config and script. After that, the stored data is read from
 * outside the plug-in, either from the files or over JDBC. The mysql and mariadb cases need
 * VEXTENT_TEST_DB_* variables and are skipped without them. Each of those runs gets its own table,
 * named from System.nanoTime, and drops it afterwards.
 */
package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Variables kept by every backend across a restart, script databases, SQL from scripts. */
class StorageTest {

    /**
     * JUnit gives each test method a fresh folder, and every Harness opened within one test shares
     * it, so a second Harness sees what the first one wrote.
     */
    @TempDir Path dir;

    /**
     * Returns null when the variable is unset, which remote() turns into a skipped test.
     */
    private static String env(String k) { return System.getenv("VEXTENT_TEST_DB_" + k); }

    /**
     * Both server types are reached through the MariaDB driver in mariadb() and both need the
     * remote connection options.
     */
    private static boolean server(String type) { return type.equals("mysql") || type.equals("mariadb"); }

    /** The MariaDB options (indented by {@code ind}); skips the test when CI's variables are absent. */
    private static String remote(String ind, String table) {
        Assumptions.assumeTrue(env("HOST") != null, "VEXTENT_TEST_DB_* not set");
        // Builds YAML lines nested by the indent; for example ind "    " and table "t" gives "
        // host: <HOST>\n" through "    table: t\n", one line per option.
        return ind + "host: " + env("HOST") + "\n" + ind + "port: " + env("PORT") + "\n" + ind + "database: " + env("NAME")
                + "\n" + ind + "user: " + env("USER") + "\n" + ind + "password: " + env("PASSWORD") + "\n" + ind + "table: " + table + "\n";
    }

    private static Connection mariadb() throws Exception {
        // Only reached after remote() has confirmed the variables exist, so the URL never contains
        // "null".
        return DriverManager.getConnection("jdbc:mariadb://" + env("HOST") + ":" + env("PORT") + "/" + env("NAME"), env("USER"), env("PASSWORD"));
    }

    /** Every stored key=value of the default store, read from outside the plug-in. */
    private String stored(String type, String table) throws Exception {
        // The plug-in's data folder under the temporary server root.
        Path data = dir.resolve("plugins/Vextent/data");
        // The file types compare whole file text; sqlite and the server types list rows instead.
        if (!type.equals("sqlite") && !server(type)) {
            // Any file type other than json reads variables.yml, which covers "yaml".
            Path f = data.resolve(type.equals("json") ? "variables.json" : "variables.yml");
            // A file not yet written reads as empty text, so a polling caller keeps waiting
            // instead of failing.
            return Files.exists(f) ? Files.readString(f) : "";
        }
        StringBuilder sb = new StringBuilder();
        // SQLite reads the vextent_default table in variables.db; the server types read the
        // per-run table named in the config.
        try (Connection c = server(type) ? mariadb() : DriverManager.getConnection("jdbc:sqlite:" + data.resolve("variables.db"));
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT k, v FROM " + (server(type) ? table : "vextent_default"))) {
            while (rs.next()) sb.append(rs.getString(1)).append('=').append(rs.getString(2)).append('\n');
        } catch (java.sql.SQLException e) {
            // Returning empty makes until() poll again instead of aborting.
            return ""; // no table yet
        }
        return sb.toString();
    }

    /**
     * Each join adds 50 to the player's coins, so 100 after the second start proves the first 50
     * was kept. /put stores a mixed list and a map, and /get reads them back with their types.
     */
    private static final String KEEP = """
            on join:
                add 50 to {coins::%player's uuid%}
                send "coins: %{coins::%player's uuid%}%"
            command /put:
                trigger:
                    set {k.list} to ["a", 2, 3.5]
                    set {k.map} to mapOf("x", true)
            command /get:
                trigger:
                    set {_n} to {k.list}[3]
                    send "list %{k.list}% (%type of {_n}%), map %{k.map}%"
            """;

    @ParameterizedTest
    @ValueSource(strings = {"json", "yaml", "sqlite", "mysql", "mariadb"})
    void defaultStoreKeepsVariablesAcrossRestart(String type) throws Exception {
        // A fresh table per run keeps parallel or earlier runs on the shared database from mixing
        // rows.
        String table = "vx_keep_" + Long.toHexString(System.nanoTime());
        // A 20-tick save interval makes the timer save within the test; for sqlite the text is
        // "performance:\n  save-interval-ticks: 20\nstorage:\n  default:\n    type: sqlite\n".
        // Building it before the try means a skipped assumption never reaches the DROP in finally.
        String config = "performance:\n  save-interval-ticks: 20\nstorage:\n  default:\n    type: " + type + "\n"
                + (server(type) ? remote("    ", table) : "");
        try {
            try (Harness h = new Harness(dir, config, "keep.vxt", KEEP)) {
                h.console("@join Steve");
                assertTrue(h.received("Steve").contains("coins: 50"));
                h.console("put");
                // the save timer writes without a stop
                assertTrue(h.until(() -> { try { return stored(type, table).contains("s:a"); } catch (Exception e) { return false; } }));
                assertTrue(h.console("vextent inspect storage").contains("default (" + type + ")"));
            }
            // The same folder, config and script make this a restart of the first server.
            try (Harness h = new Harness(dir, config, "keep.vxt", KEEP)) {
                h.console("@join Steve");
                assertTrue(h.received("Steve").contains("coins: 100"), h.received("Steve"));
                // Index 3 of the list is 3.5, so {_n} has the type number.
                assertEquals("list a, 2 and 3.5 (number), map {x: true}", h.console("get"));
                assertTrue(h.console("vextent inspect var k").contains("2 children: list, map"));
            }
        } finally {
            // Only the server tables need removing; sqlite and file data vanish with the temporary
            // folder.
            if (server(type)) try (Connection c = mariadb(); Statement st = c.createStatement()) { st.executeUpdate("DROP TABLE IF EXISTS " + table); }
        }
    }

    @Test
    void serverTypesComeBackAfterRestart() {
        // Stores one value of each server-side type. /own then checks that the reloaded player is
        // both online and equal to the live Steve.
        String s = """
                command /put:
                    trigger:
                        set {t::player} to player("Steve")
                        set {t::world} to world("world")
                        set {t::loc} to location(1.5, 64, -3, world("world"), 90, 10)
                        set {t::block} to block at location(2, 60, 2, world("world"))
                        set {t::item} to 3 of diamond named "Gems"
                        set {t::mat} to diamond
                        set {t::vec} to vector(1, 2, 3)
                        set {t::gm} to creative
                        set {t::potion} to speed
                        set {t::ench} to sharpness
                command /get:
                    trigger:
                        loop {t::*}:
                            send "%loop-index% = %loop-value% (%type of loop-value%)"
                        send "item name %name of {t::item}%"
                command /own:
                    trigger:
                        if {t::player} is online:
                            send "owner online" to {t::player}
                        if {t::player} is player("Steve"):
                            send "same player"
                """;
        // With a null config and no save command, the values can only reach storage through the
        // save done on close.
        try (Harness h = new Harness(dir, null, "t.vxt", s)) {
            h.console("@join Steve");
            h.console("put");
        }
        try (Harness h = new Harness(dir, null, "t.vxt", s)) {
            String out = h.console("get");
            // Steve has not joined the second server yet, so the stored player comes back as an
            // offline player.
            for (String line : new String[] {"player = Steve (offlineplayer)", "world = world (world)", "loc = 1.5, 64.0, -3.0 in world (location)",
                    "block = stone at 2, 60, 2 (block)", "item = 3 diamond (item)", "mat = diamond (material)", "vec = vector(1.00, 2.00, 3.00) (vector)",
                    "gm = creative (gamemode)", "potion = speed (potioneffecttype)", "ench = sharpness (enchantment)", "item name Gems"})
                assertTrue(out.contains(line), line + " in\n" + out);
            // Any value the loader could not read would print this warning.
            assertFalse(String.join("\n", h.server.output()).contains("Skipped unreadable"));
            h.console("@join Steve");
            assertTrue(h.console("own").contains("same player"));
            assertTrue(h.received("Steve").contains("owner online"));
        }
    }

    @Test
    void scriptDatabasesRouteRootsAndKeepThem() throws Exception {
        // Variables are routed by root: eco is declared with "Coins", and {coins::a} still goes to
        // eco, so root matching ignores case. homes goes to the yaml file, and the default json
        // database takes every other root.
        String s = """
                database "eco":
                    type: sqlite
                    file: shop/eco.db
                    variables: Coins, bank
                database "homes":
                    type: yaml
                    file: homes.yml
                    variables: homes
                database "rest":
                    type: json
                    default: true
                command /put:
                    trigger:
                        set {coins::a} to 5
                        set {homes::a} to location(1, 2, 3, world("world"))
                        set {other::a} to diamond
                        save variables
                command /get:
                    trigger:
                        send "%{coins::a}% | %{homes::a}% | %{other::a}%"
                """;
        Path data = dir.resolve("plugins/Vextent/data");
        try (Harness h = new Harness(dir, null, "db.vxt", s)) {
            h.console("put");
            // "save variables" writes long before the 600-tick timer
            assertTrue(h.until(() -> Files.exists(data.resolve("rest.json"))));
            String st = h.console("vextent inspect storage");
            for (String b : new String[] {"rest (json)", "eco (sqlite)", "homes (yaml)", "SQL databases: eco, homes, rest"})
                assertTrue(st.contains(b), st);
        }
        assertTrue(Files.exists(data.resolve("shop/eco.db")));
        // The file must begin with exactly "homes.a: LO:", so homes.a is its first key.
        assertEquals("homes.a: LO:", Files.readString(data.resolve("homes.yml")).substring(0, 12));
        assertTrue(Files.readString(data.resolve("rest.json")).contains("\"other.a\": \"MA:DIAMOND\""));
        // Coins were routed to eco, so the default database must not hold them.
        assertFalse(Files.readString(data.resolve("rest.json")).contains("coins"));
        // A third start reads all three databases back.
        try (Harness h = new Harness(dir, null, "db.vxt", s)) {
            assertEquals("5 | 1.0, 2.0, 3.0 in world | diamond", h.console("get"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql", "mariadb"})
    void sqlUpdateAndQueryFromScripts(String type) {
        // The unique name replaces every TBL in the script so server runs do not collide.
        String t = "vx_sql_" + Long.toHexString(System.nanoTime());
        // The database is declared as "Stats" and used as "stats" and "STATS", so names match
        // without case. For server types, the table option is "unused" because the SQL names its
        // own table.
        String s = "database \"Stats\":\n    type: " + type + "\n" + (server(type) ? remote("    ", "unused") : "") + """
                command /q:
                    trigger:
                        sql update "CREATE TABLE TBL (id VARCHAR(64) PRIMARY KEY, n INTEGER)" in "stats"
                        sql update "INSERT INTO TBL (id, n) VALUES (?, ?)" in "stats" with "u1", 7
                        sql update "INSERT INTO TBL (id, n) VALUES (?, ?)" in "stats" with "u2", 3
                        set {_rows} to sql query "SELECT id, n FROM TBL WHERE n > ? ORDER BY n" in "STATS" with 1
                        set {_n} to {_rows}[2].n
                        send "%size of {_rows}%: %{_rows}% (%type of {_n}%)"
                        sql update "DROP TABLE TBL" in "stats"
                """.replace("TBL", t);
        try (Harness h = new Harness(dir, null, "sql.vxt", s)) {
            // Both rows pass n > 1 and are ordered by n, so u2 (3) comes before u1 (7).
            // {_rows}[2].n is then 7 and has the type integer.
            assertEquals("2: {id: u2, n: 3} and {id: u1, n: 7} (integer)", h.console("q"));
        }
    }

    @Test
    void storageErrorBranches() throws Exception {
        Path data = dir.resolve("plugins/Vextent/data");
        String put = "command /put:\n    trigger:\n        set {k.a} to 1\n";
        // Both the explicit memory type and the unknown type fall back to memory, and nothing may
        // be written to the data folder.
        for (String type : new String[] {"memory", "redis"}) {
            try (Harness h = new Harness(dir, "storage:\n  default:\n    type: " + type + "\n", "put.vxt", put)) {
                h.console("put");
                String out = String.join("\n", h.server.output());
                if (type.equals("redis")) assertTrue(out.contains("Unknown database type 'redis'. Variables will be kept in memory only."), out);
                assertTrue(out.contains("memory only") && h.console("vextent inspect storage").contains("SQL databases: none"));
            }
            // Holds when the data folder is missing or empty.
            assertFalse(Files.exists(data) && Files.list(data).findAny().isPresent());
        }
        // Each script carries one mistake, and the errors are reported as script:line.
        try (Harness h = new Harness(dir, null,
                "a.vxt", "database \"j\":\n    type: json\n",
                "b1.vxt", "database \"dup\":\n    type: sqlite\n",
                "b2.vxt", "database \"DUP\":\n    type: sqlite\n",
                "c.vxt", "database \"esc\":\n    type: sqlite\n    file: ../../ops.db\n",
                "d.vxt", "command /q:\n    trigger:\n        sql update \"SELECT 1\" in \"nope\"\n",
                "e.vxt", "database \"e\":\n    type: json\n    variables: es\ncommand /e:\n    trigger:\n        set {es::a} to 1\n")) {
            h.console("q");
            String err = h.console("vextent errors");
            for (String m : new String[] {"a:1 Database 'j' stores variables but does not say which ones",
                    "b2:1 Database 'DUP' is already declared by script 'b1'",
                    "c:1 Database file '../../ops.db' is outside the Vextent data folder",
                    "d:3 [Storage] Unknown SQL database 'nope'"})
                assertTrue(err.contains(m), m + " in\n" + err);
            // b1 without "dup" frees the name; e unloaded while its file cannot be written keeps the change for a retry.
            h.script("b1.vxt", "\n");
            h.console("e");
            // A folder placed at the temp file's path stops the json database from being written
            // while e is unloaded by the reload.
            Files.createDirectories(data.resolve("e.json.tmp"));
            Files.delete(dir.resolve("plugins/Vextent/scripts/e.vxt"));
            h.console("vextent reload");
            // Removing the blocker lets a later save succeed, which is checked after the Harness
            // closes.
            Files.delete(data.resolve("e.json.tmp"));
            // b1 no longer declares "dup", so reloading b2 now succeeds.
            h.console("vextent reload b2");
            assertFalse(h.console("vextent errors").contains("b2:1"));
        }
        assertTrue(Files.readString(data.resolve("e.json")).contains("es.a"));
        // From the data folder, ../../ops.db would resolve to plugins/ops.db, which must never be
        // created.
        assertFalse(Files.exists(dir.resolve("plugins/ops.db")));
    }
}
