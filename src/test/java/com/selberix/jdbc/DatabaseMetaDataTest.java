/*
 * Tests that the driver's DatabaseMetaData answers agree with the server started by the StandIn
 * extension. The first test creates two tables joined by a foreign key, plus an index, then checks
 * version and product strings, identifier quoting, support flags, and the catalog calls for
 * tables, columns, keys, indexes, types, schemas and functions. Where it can, it compares the
 * driver's answer with the H2 database that the server opens directly. The column helper reduces a
 * catalog ResultSet to one column's strings, so most checks compare plain lists. The second test
 * checks that a pattern matching nothing still yields a well-formed, empty result.
 */
package com.selberix.jdbc;

import com.selberix.util.VersionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J8 database metadata. */
class DatabaseMetaDataTest {

    /**
     * As a static field, JUnit calls the extension's beforeAll and afterAll once for the class, so
     * both tests use one server.
     */
    @RegisterExtension
    static final StandIn standIn = new StandIn();

    /** The values of one column, by its label, over all rows. */
    private static List<String> column(ResultSet rs, String label) throws SQLException {
        // Values keep row order, which lets callers compare with List.of in a fixed order; a
        // result with no rows gives an empty list.
        List<String> values = new ArrayList<>();
        while (rs.next())
            values.add(rs.getString(label));
        // Closing here lets callers pass a catalog call straight in, without a try-with-resources
        // of their own.
        rs.close();
        return values;
    }

    @Test
    void j8MetaData() throws Exception {
        try (Connection c = standIn.connect(); Statement st = c.createStatement()) {
            // DEPT is created before EMP because EMP's DEPT_ID references DEPT(ID); that reference
            // is what getImportedKeys and getExportedKeys report below.
            st.executeUpdate("CREATE TABLE DEPT (ID INT PRIMARY KEY, NAME VARCHAR(40))");
            st.executeUpdate("CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(40), DEPT_ID INT REFERENCES DEPT(ID))");
            // A named non-unique index, so getIndexInfo has something beyond the primary keys to
            // return.
            st.executeUpdate("CREATE INDEX EMP_NAME ON EMP(NAME)");
            DatabaseMetaData md = c.getMetaData();

            // The expected driver values come from VersionInfo, so these checks follow whatever
            // version the build carries.
            assertEquals(VersionInfo.getClientVersion(), md.getDriverVersion());
            assertEquals(VersionInfo.getMajorVersion(), md.getDriverMajorVersion());
            assertEquals(VersionInfo.getJDBCMajorVersion(), md.getJDBCMajorVersion());
            // Opens the USER database on the server directly, bypassing the driver, to serve as
            // the reference answer.
            try (Connection h2 = standIn.server().openDatabase("USER")) {
                // The driver reports the server's fixed prefix wrapped around H2's own version
                // string.
                assertEquals("Stand-in server 1.0 (H2 " + h2.getMetaData().getDatabaseProductVersion() + ")",
                        md.getDatabaseProductVersion());
                // all columns of all tables: rows over several FETCH_DATA replies
                assertEquals(column(h2.getMetaData().getColumns(null, null, "%", "%"), "COLUMN_NAME"),
                        column(md.getColumns(null, null, "%", "%"), "COLUMN_NAME"));
            }
            assertEquals("Stand-in server", md.getDatabaseProductName());
            assertEquals(standIn.url(), md.getURL());
            assertEquals(StandIn.USER, md.getUserName());
            // The double quote is the SQL-standard identifier quote.
            assertEquals("\"", md.getIdentifierQuoteString());
            // assertSame, not assertEquals: the metadata must hand back the very Connection it
            // came from.
            assertSame(c, md.getConnection());
            // Only scroll-insensitive is claimed, which is the type ScrollableResultSetTest relies
            // on.
            assertTrue(md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
            assertFalse(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
            assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));

            // containsAll, so the check does not depend on row order or on other tables in PUBLIC.
            assertTrue(column(md.getTables(null, "PUBLIC", "%", null), "TABLE_NAME").containsAll(List.of("DEPT", "EMP")));
            // An exact list: columns must come back in declaration order ID, NAME, DEPT_ID.
            assertEquals(List.of("ID", "NAME", "DEPT_ID"), column(md.getColumns(null, "PUBLIC", "EMP", "%"), "COLUMN_NAME"));
            // With no wildcard in the column pattern, only DEPT_ID matches; DATA_TYPE is a
            // java.sql.Types code, INTEGER for an INT column.
            try (ResultSet rs = md.getColumns(null, "PUBLIC", "EMP", "DEPT_ID")) {
                assertTrue(rs.next());
                assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
                assertEquals("EMP", rs.getString("TABLE_NAME"));
            }
            assertEquals(List.of("ID"), column(md.getPrimaryKeys(null, "PUBLIC", "DEPT"), "COLUMN_NAME"));
            // The single foreign key EMP.DEPT_ID to DEPT.ID; KEY_SEQ is 1 because the key has one
            // column, and the final next() proves there is no second row.
            try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", "EMP")) {
                assertTrue(rs.next());
                assertEquals("DEPT", rs.getString("PKTABLE_NAME"));
                assertEquals("ID", rs.getString("PKCOLUMN_NAME"));
                assertEquals("DEPT_ID", rs.getString("FKCOLUMN_NAME"));
                assertEquals(1, rs.getShort("KEY_SEQ"));
                assertFalse(rs.next());
            }
            // The same foreign key seen from the referenced side: DEPT is imported by EMP only.
            assertEquals(List.of("EMP"), column(md.getExportedKeys(null, "PUBLIC", "DEPT"), "FKTABLE_NAME"));
            // unique=false is needed because EMP_NAME is not a unique index; with true it would be
            // left out.
            assertTrue(column(md.getIndexInfo(null, "PUBLIC", "EMP", false, false), "INDEX_NAME").contains("EMP_NAME"));
            // H2 reports VARCHAR under the type name CHARACTER VARYING.
            assertTrue(column(md.getTypeInfo(), "TYPE_NAME").containsAll(List.of("INTEGER", "CHARACTER VARYING")));
            assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("PUBLIC"));

            // H2 lists its functions as procedures; the stand-in answers them as functions
            st.executeUpdate("CREATE ALIAS HEXED FOR \"java.lang.Integer.toHexString\"");
            // HEXED maps to Integer.toHexString(int), so it has one int parameter, a String result
            // and no table result.
            try (ResultSet rs = md.getFunctions(null, "PUBLIC", "HEXED")) {
                assertTrue(rs.next());
                assertEquals("HEXED", rs.getString("FUNCTION_NAME"));
                assertEquals(DatabaseMetaData.functionNoTable, rs.getShort("FUNCTION_TYPE"));
                assertFalse(rs.next());
            }
            // The return row comes first, VARCHAR because the method returns String, then the one
            // int parameter as P1; the final next() shows there is no third row.
            try (ResultSet rs = md.getFunctionColumns(null, "PUBLIC", "HEXED", "%")) {
                assertTrue(rs.next());
                assertEquals(DatabaseMetaData.functionReturn, rs.getShort("COLUMN_TYPE"));
                assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
                assertTrue(rs.next());
                assertEquals("P1", rs.getString("COLUMN_NAME"));
                assertEquals(DatabaseMetaData.functionColumnIn, rs.getShort("COLUMN_TYPE"));
                assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
                assertFalse(rs.next());
            }
        }
    }

    /**
     * Even with no matching rows, the result must carry the getTables column layout, whose third
     * column is TABLE_NAME.
     */
    @Test
    void patternThatMatchesNothing() throws Exception {
        try (Connection c = standIn.connect()) {
            DatabaseMetaData md = c.getMetaData();
            // The Java literal is NO\_SUCH%; the backslash makes the underscore literal instead of
            // a one-character wildcard.
            try (ResultSet rs = md.getTables(null, null, "NO\\_SUCH%", new String[] {"TABLE"})) {
                assertEquals("TABLE_NAME", rs.getMetaData().getColumnLabel(3));
                assertFalse(rs.next());
            }
            // Here the underscores stay wildcards, but no column matches either way.
            assertFalse(md.getColumns(null, "PUBLIC", "NO_SUCH_TABLE", "%").next());
        }
    }
}
