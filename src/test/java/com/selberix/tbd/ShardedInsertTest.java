/*
 * Runs prepared INSERTs through a MASTER connection against a StandIn server whose sharding map
 * spreads three tables over USER and SAMPLES. It then opens each namespace directly to see where
 * the rows went. All four tables exist in every namespace and are never cleared between tests.
 * Each test therefore writes to its own table, so its counts are not disturbed by the others.
 * bucket repeats the key hash so placement can be checked row by row.
 */
package com.selberix.tbd;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheDataSource;
import com.selberix.jdbc.CachePreparedShardedStatement;
import com.selberix.jdbc.CachePreparedStatement;
import com.selberix.jdbc.StandIn;
import com.selberix.standin.ShardHandlers.Sharding;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J11: prepared INSERTs, through a connection to MASTER, into tables the stand-in shards over USER
 * and SAMPLES (where each is a plain table), and into one it does not shard.
 */
class ShardedInsertTest {

    /**
     * Each Sharding lists the shard namespaces and the key columns. INTURN has an empty key list,
     * so it has no key hash, and PLAIN has no entry at all, so it stays unsharded.
     */
    @RegisterExtension
    static final StandIn standIn = new StandIn(List.of("MASTER", "USER", "SAMPLES"), Map.of(
            "BYKEY", new Sharding(List.of("USER", "SAMPLES"), List.of("K")),
            "INTURN", new Sharding(List.of("USER", "SAMPLES"), List.of()),
            "KEYED", new Sharding(List.of("USER", "SAMPLES"), List.of("ID"))));

    @BeforeAll
    static void tables() throws SQLException {
        // MASTER gets the tables too, so reading it back gives an empty list rather than an error
        // about a missing table.
        for (String ns : List.of("MASTER", "USER", "SAMPLES"))
            try (Connection c = DriverManager.getConnection(standIn.url(ns), StandIn.USER, StandIn.PASSWORD);
                 Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE BYKEY (V VARCHAR(20), K INT)");
                st.executeUpdate("CREATE TABLE INTURN (N INT)");
                st.executeUpdate("CREATE TABLE PLAIN (N INT)");
                st.executeUpdate("CREATE TABLE KEYED (ID INT PRIMARY KEY, QTY INT)");
            }
    }

    @Test
    void j11RowsLandInTheShardOfTheirKeyHash() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", StandIn.USER);
        props.setProperty("password", StandIn.PASSWORD);
        props.setProperty("LoaderPoolSize", "2");
        try (Connection c = DriverManager.getConnection(standIn.url("MASTER"), props);
             PreparedStatement ps = c.prepareStatement("INSERT INTO BYKEY (V, K) VALUES (?, ?)")) {
            // BYKEY is in the sharding map, so the driver returns its sharded statement rather
            // than the plain one.
            assertInstanceOf(CachePreparedShardedStatement.class, ps);
            for (int k = 0; k < 200; k++) {
                ps.setString(1, "v" + k);
                ps.setInt(2, k);
                ps.addBatch();
            }
            // The 200 rows go to two shards, yet the batch must still give one count per added
            // row, each of them 1.
            int[] counts = ps.executeBatch();
            assertEquals(200, counts.length);
            for (int count : counts)
                assertEquals(1, count);
        }
        // the stand-in splits the 2048 buckets evenly: USER from 0, SAMPLES from 1024
        List<Integer> user = column("USER", "SELECT K FROM BYKEY");
        List<Integer> samples = column("SAMPLES", "SELECT K FROM BYKEY");
        assertEquals(200, user.size() + samples.size());
        assertEquals(List.of(), column("MASTER", "SELECT K FROM BYKEY"));
        // With 200 keys both sides should get rows; an empty side would mean no routing happened.
        assertFalse(user.isEmpty() || samples.isEmpty());
        // Buckets 0 to 1023 belong to USER and 1024 to 2047 to SAMPLES, so each key must sit on
        // the side its bucket picks.
        for (int k : user)
            assertTrue(bucket(k) < 1024, "key " + k);
        for (int k : samples)
            assertTrue(bucket(k) >= 1024, "key " + k);
    }

    @Test
    void withoutKeyColumnsRowsAlternate() throws SQLException {
        try (Connection c = DriverManager.getConnection(standIn.url("MASTER"), StandIn.USER, StandIn.PASSWORD);
             PreparedStatement ps = c.prepareStatement("INSERT INTO INTURN (N) VALUES (?)")) {
            assertInstanceOf(CachePreparedShardedStatement.class, ps);
            for (int n = 0; n < 10; n++) {
                ps.setInt(1, n);
                assertEquals(1, ps.executeUpdate());
            }
        }
        // With no key columns the rows go in turn, USER first. Rows 0 to 9, each sent by its own
        // executeUpdate, give the even numbers to USER and the odd ones to SAMPLES.
        assertEquals(List.of(0, 2, 4, 6, 8), column("USER", "SELECT N FROM INTURN ORDER BY N"));
        assertEquals(List.of(1, 3, 5, 7, 9), column("SAMPLES", "SELECT N FROM INTURN ORDER BY N"));
    }

    @Test
    void shardedStatementActsAsAPreparedStatement() throws SQLException {
        try (Connection c = DriverManager.getConnection(standIn.url("MASTER"), StandIn.USER, StandIn.PASSWORD);
             PreparedStatement ps = c.prepareStatement("INSERT INTO KEYED (ID, QTY) VALUES (?, ?)")) {
            assertInstanceOf(CachePreparedShardedStatement.class, ps);
            ps.setInt(1, 1);
            ps.setInt(2, 10);
            // An INSERT yields an update count, not a result set, so execute returns false and
            // getUpdateCount reports the one row.
            assertFalse(ps.execute());
            assertEquals(1, ps.getUpdateCount());

            // After clearParameters only parameter 1 is set again. executeUpdate must name the
            // missing parameter 2 and give SQL state 07001, and addBatch must refuse too, so no
            // half-bound row joins the batch.
            ps.clearParameters();
            ps.setInt(1, 99);
            SQLException unset = assertThrows(SQLException.class, ps::executeUpdate);
            assertEquals("Parameter 2 is not set.", unset.getMessage());
            assertEquals("07001", unset.getSQLState());
            assertThrows(SQLException.class, ps::addBatch);

            // Id 2 is new, but id 1 was inserted above, so the second row breaks the primary key.
            // The counts {1, EXECUTE_FAILED} show that the first row still went in.
            for (int id : new int[] {2, 1}) {
                ps.setInt(1, id);
                ps.setInt(2, id);
                ps.addBatch();
            }
            BatchUpdateException duplicate = assertThrows(BatchUpdateException.class, ps::executeBatch);
            assertTrue(duplicate.getMessage().contains("primary key violation"), duplicate.getMessage());
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED}, duplicate.getUpdateCounts());
        }

        // a data source connection opens its shard connections with its own user and password
        CacheDataSource ds = new CacheDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(standIn.port());
        ds.setDatabaseName("MASTER");
        ds.setUser(StandIn.USER);
        ds.setPassword(StandIn.PASSWORD);
        // QTY is the literal 5, so only ID is bound; the insert must still be routed by its ID
        // key.
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("INSERT INTO KEYED (ID, QTY) VALUES (?, 5)")) {
            ps.setInt(1, 500);
            assertEquals(1, ps.executeUpdate());
        }
        List<Integer> user = column("USER", "SELECT ID FROM KEYED ORDER BY ID");
        List<Integer> samples = column("SAMPLES", "SELECT ID FROM KEYED ORDER BY ID");
        // Both shards together must hold exactly ids 1, 2 and 500; neither the duplicate row nor
        // the refused addBatch left anything behind.
        assertEquals(List.of(1, 2, 500), java.util.stream.Stream.concat(user.stream(), samples.stream()).sorted().toList());
        assertTrue((bucket(500) < 1024 ? user : samples).contains(500));
    }

    @Test
    void anUnshardedTableFallsBackToOneShard() throws SQLException {
        String sql = "INSERT INTO PLAIN (N) VALUES (?)";
        try (Connection c = standIn.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The check is on the exact class, not instanceof, because PLAIN is unsharded and
            // should get the ordinary statement.
            assertEquals(CachePreparedStatement.class, ps.getClass());
            // Even for an unsharded table the sharder names one shard, USER, and the row must land
            // only there.
            List<Address> shards = ((CacheConnection) c).getMaster().getSharder(sql, "SQ").getShards();
            assertEquals(List.of("Cache://127.0.0.1:" + standIn.port() + "/USER"), shards.stream().map(Address::getURL).toList());
            ps.setInt(1, 7);
            assertEquals(1, ps.executeUpdate());
        }
        assertEquals(List.of(7), column("USER", "SELECT N FROM PLAIN"));
        assertEquals(List.of(), column("SAMPLES", "SELECT N FROM PLAIN"));
    }

    /** The hash bucket of a one-field key, as KeyHashSharder computes it. */
    private static int bucket(Object key) {
        // The "x" prefix keeps leading spaces of the key while trim strips trailing ones;
        // substring(1) then drops the prefix. For key 5 the bytes of " 5" are hashed.
        String field = ("x" + key.toString().toUpperCase()).trim();
        CRC32 crc = new CRC32();
        crc.update((" " + field.substring(1)).getBytes());
        // getValue is an unsigned 32-bit value held in a long, so the remainder always falls in
        // 0..2047.
        return (int) (crc.getValue() % 2048);
    }

    /**
     * Connects straight to one namespace, not through MASTER, so the list holds only what that
     * shard stores. Values keep result order, and the list is empty when there are no rows.
     */
    private static List<Integer> column(String namespace, String query) throws SQLException {
        List<Integer> values = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(standIn.url(namespace), StandIn.USER, StandIn.PASSWORD);
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next())
                values.add(rs.getInt(1));
        }
        return values;
    }
}
