/*
 * Checks transaction control on connections from the StandIn extension. One test covers commit,
 * rollback and isolation, one covers savepoints inside a transaction, and one shows that
 * savepoints belong to one connection's current transaction. The count helper runs COUNT(*)
 * through the given statement, so it reads what that statement's connection sees. A second
 * connection is opened where a committed row must be visible from outside.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

/** J7 transactions and savepoints. */
class TransactionTest {

    @RegisterExtension
    static final StandIn standIn = new StandIn();

    /**
     * Returns the row count that the statement's connection sees, read from the single row
     * COUNT(*) yields.
     */
    private static int count(Statement st, String table) throws SQLException {
        try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void j7CommitRollbackIsolation() throws Exception {
        try (CacheConnection c = (CacheConnection) standIn.connect(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE tx (id INT)");
            // With auto-commit off, the insert opens a transaction, which inTransaction reports
            // until a commit or rollback.
            c.setAutoCommit(false);
            assertFalse(c.getAutoCommit());
            st.executeUpdate("INSERT INTO tx VALUES (1)");
            assertTrue(c.inTransaction());
            // Rollback discards row 1, so the count is 0. Row 2 is then inserted and committed.
            c.rollback();
            assertEquals(0, count(st, "tx"), "rolled back");
            st.executeUpdate("INSERT INTO tx VALUES (2)");
            c.commit();
            assertFalse(c.inTransaction());
            c.setAutoCommit(true);
            // Only the committed row 2 exists, so the second connection counts 1.
            try (Connection other = standIn.connect(); Statement st2 = other.createStatement()) {
                assertEquals(1, count(st2, "tx"), "committed, seen by another connection");
            }

            c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
            // READ_COMMITTED is accepted and read back, but the READ_VERIFIED constant from
            // CacheConnection is refused with SQLException.
            assertThrows(SQLException.class, () -> c.setTransactionIsolation(CacheConnection.TRANSACTION_READ_VERIFIED));
        }
    }

    @Test
    void j7Savepoints() throws Exception {
        try (Connection c = standIn.connect(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE sp (id INT)");
            // setSavepoint needs an open transaction, so it throws while auto-commit is on.
            assertThrows(SQLException.class, c::setSavepoint, "not with auto-commit on");
            c.setAutoCommit(false);
            st.executeUpdate("INSERT INTO sp VALUES (1)");
            Savepoint first = c.setSavepoint();
            st.executeUpdate("INSERT INTO sp VALUES (2)");
            // A name with embedded quotes must come back unchanged, and the unnamed savepoint gets
            // a positive id.
            Savepoint named = c.setSavepoint("after \"two\"");
            assertEquals("after \"two\"", named.getSavepointName());
            assertTrue(first.getSavepointId() > 0);
            st.executeUpdate("INSERT INTO sp VALUES (3)");
            // Rolling back to first undoes inserts 2 and 3 and keeps row 1.
            c.rollback(first);
            assertEquals(1, count(st, "sp"), "only what came after the savepoint is undone");
            c.releaseSavepoint(first);
            // Once released, a savepoint can be neither rolled back to nor released again.
            assertThrows(SQLException.class, () -> c.rollback(first), "released");
            assertThrows(SQLException.class, () -> c.releaseSavepoint(first), "released");
            c.commit();
            assertEquals(1, count(st, "sp"));
        }
    }

    @Test
    void savepointsEndWithTheirTransaction() throws Exception {
        try (Connection c = standIn.connect(); Connection fresh = standIn.connect()) {
            c.setAutoCommit(false);
            fresh.setAutoCommit(false);
            Savepoint elsewhere = c.setSavepoint("per batch");
            // A savepoint made on c is unknown to fresh, which refuses rollback with this message
            // and refuses release too.
            SQLException ex = assertThrows(SQLException.class, () -> fresh.rollback(elsewhere));
            assertEquals("Savepoint does not exist.", ex.getMessage());
            assertThrows(SQLException.class, () -> fresh.releaseSavepoint(elsewhere));

            // After a commit, and again after a rollback, the same name must be accepted anew
            // without error.
            c.commit();
            c.setSavepoint("per batch");
            c.rollback();
            c.setSavepoint("per batch");
            c.commit();
        }
    }
}
