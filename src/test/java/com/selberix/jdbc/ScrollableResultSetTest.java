/*
 * Tests scrollable read-only and updatable result sets over tables j5 and j6, each filled once
 * with ids 1 to 50 named "row N". Statements use a fetch size of 10, so moving the cursor spans
 * several fetches. scroll runs a fixed set of moves, each checked with on, and is applied to the
 * result of a Statement and of a PreparedStatement. j5OutOfRange moves past both ends and over an
 * empty result. j6Updatable changes j6 through result sets, then checks the table with a plain
 * query. Only j6Updatable writes, and only to j6, so the j5 tests see the same 50 rows.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

/** J5 scrollable and J6 updatable result sets, over 50 rows fetched 10 at a time. */
class ScrollableResultSetTest {

    @RegisterExtension
    static final StandIn standIn = new StandIn();

    @BeforeAll
    static void rows() throws SQLException {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE j5 (id INT PRIMARY KEY, name VARCHAR(20))");
            st.executeUpdate("CREATE TABLE j6 (id INT PRIMARY KEY, name VARCHAR(20))");
            for (int i = 1; i <= 50; i++) {
                st.executeUpdate("INSERT INTO j5 VALUES (" + i + ", 'row " + i + "')");
                st.executeUpdate("INSERT INTO j6 VALUES (" + i + ", 'row " + i + "')");
            }
        }
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(standIn.url(), StandIn.USER, StandIn.PASSWORD);
    }

    /** Asserts that the cursor is on row n (id n). */
    static void on(ResultSet rs, int n) throws SQLException {
        // getRow is 1-based; it matches the id only because the query orders by id and the ids run
        // from 1 to 50 without gaps.
        assertEquals(n, rs.getRow());
        assertEquals(n, rs.getInt(1));
        assertEquals("row " + n, rs.getString("name"));
    }

    static void scroll(ResultSet rs) throws SQLException {
        // A scroll-insensitive query must give the driver's CacheStaticResultSet.
        assertTrue(rs instanceof CacheStaticResultSet);
        assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
        assertTrue(rs.first());
        on(rs, 1);
        assertTrue(rs.isFirst());
        assertTrue(rs.last());
        on(rs, 50);
        assertTrue(rs.isLast());
        assertTrue(rs.absolute(25));
        on(rs, 25);
        assertTrue(rs.next());
        on(rs, 26);
        // absolute(-1) is the last row; relative(-3) from row 50 lands on 47.
        assertTrue(rs.absolute(-1));
        on(rs, 50);
        assertTrue(rs.relative(-3));
        on(rs, 47);
        assertTrue(rs.previous());
        on(rs, 46);
        rs.beforeFirst();
        assertTrue(rs.isBeforeFirst());
        // Reading 12 rows forward crosses the end of the first block of 10.
        for (int i = 1; i <= 12; i++) {
            assertTrue(rs.next());
            on(rs, i);
        }
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        // getRow is 0 when there is no current row, as after last.
        assertEquals(0, rs.getRow());
        assertTrue(rs.previous());
        on(rs, 50);
        assertFalse(rs.next());
        assertTrue(rs.isAfterLast());
    }

    @Test
    void j5Scrollable() throws SQLException {
        try (Connection c = connect()) {
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            st.setFetchSize(10);
            scroll(st.executeQuery("SELECT id, name FROM j5 ORDER BY id"));
            st.close();

            PreparedStatement ps = c.prepareStatement("SELECT id, name FROM j5 WHERE id <= ? ORDER BY id",
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setFetchSize(10);
            ps.setInt(1, 50);
            scroll(ps.executeQuery());
            ps.close();
        }
    }

    @Test
    void j5OutOfRange() throws SQLException {
        try (Connection c = connect()) {
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            st.setFetchSize(10);
            ResultSet rs = st.executeQuery("SELECT id, name FROM j5 ORDER BY id");
            // Before the first row there is no current row, so relative throws instead of moving.
            assertThrows(SQLException.class, () -> rs.relative(1)); // no current row
            // absolute(100) is past the 50 rows: it returns false and leaves the cursor after
            // last.
            assertFalse(rs.absolute(100));
            assertTrue(rs.isAfterLast());
            assertEquals(0, rs.getRow());
            assertTrue(rs.previous());
            on(rs, 50);
            // absolute(-50) counts back from the end to row 1; -51 falls before first.
            assertTrue(rs.absolute(-50));
            on(rs, 1);
            assertFalse(rs.absolute(-51));
            assertTrue(rs.isBeforeFirst());
            assertEquals(0, rs.getRow());
            assertTrue(rs.next());
            on(rs, 1);
            assertTrue(rs.absolute(45));
            // 45 + 6 = 51 is past the end, so after last. Then 5 - 5 = 0 puts the cursor before
            // first. absolute(0) also means before first and returns false.
            assertFalse(rs.relative(6));
            assertTrue(rs.isAfterLast());
            assertTrue(rs.absolute(5));
            assertFalse(rs.relative(-5));
            assertTrue(rs.isBeforeFirst());
            assertFalse(rs.previous());
            assertFalse(rs.absolute(0));
            assertTrue(rs.isBeforeFirst());

            // With no rows, every move returns false.
            ResultSet none = st.executeQuery("SELECT id, name FROM j5 WHERE id > 50");
            assertFalse(none.next());
            assertFalse(none.first());
            assertFalse(none.last());
            assertFalse(none.absolute(1));
            st.close();
        }
    }

    @Test
    void j6Updatable() throws SQLException {
        try (Connection c = connect()) {
            Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            st.setFetchSize(10);
            ResultSet rs = st.executeQuery("SELECT id, name FROM j6 ORDER BY id");
            // CONCUR_UPDATABLE gives the driver's CacheUpdatableResultSet, still showing only the
            // two selected columns.
            assertTrue(rs instanceof CacheUpdatableResultSet);
            assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
            assertEquals(2, rs.getMetaData().getColumnCount());
            assertTrue(rs.absolute(25));
            on(rs, 25);
            rs.updateString("name", "changed");
            rs.updateRow();
            assertTrue(rs.absolute(26));
            rs.updateString(2, "cancelled");
            // Cancelling drops the pending change to row 26, so the updateRow after it sends
            // nothing and the table keeps "row 26".
            rs.cancelRowUpdates();
            rs.updateRow(); // nothing to send
            assertTrue(rs.absolute(30));
            // Row 30 is deleted from the table, and the insert row adds id 51.
            rs.deleteRow();
            rs.moveToInsertRow();
            rs.updateInt(1, 51);
            rs.updateString("name", "row 51");
            rs.insertRow();
            rs.moveToCurrentRow();
            // Back on the current row, row 30 still shows its old values, though it was deleted
            // from the table.
            on(rs, 30); // the rows held are those the query found
            st.close();

            PreparedStatement ps = c.prepareStatement("SELECT id, name FROM j6 WHERE id > ? ORDER BY id",
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ps.setInt(1, 40);
            // id > 40 now includes the inserted 51 as the last row, showing the insert reached the
            // table.
            ResultSet prs = ps.executeQuery();
            assertTrue(prs instanceof CacheUpdatableResultSet);
            assertTrue(prs.last());
            assertEquals(51, prs.getInt("id"));
            prs.updateString(2, "row 51 changed");
            prs.updateRow();
            ps.close();

            Statement check = c.createStatement();
            // Four ids are asked for but three rows come back, because row 30 was deleted.
            ResultSet seen = check.executeQuery("SELECT name FROM j6 WHERE id IN (25, 26, 30, 51) ORDER BY id");
            assertTrue(seen.next());
            assertEquals("changed", seen.getString(1));
            assertTrue(seen.next());
            assertEquals("row 26", seen.getString(1));
            assertTrue(seen.next());
            assertEquals("row 51 changed", seen.getString(1));
            assertFalse(seen.next());
            check.close();
        }
    }
}
