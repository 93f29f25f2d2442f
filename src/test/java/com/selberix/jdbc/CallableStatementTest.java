/*
 * Registers four static Java methods as H2 functions over one StandIn connection, then calls them
 * with JDBC call syntax and reads each result either as an out parameter or as a result set. The
 * aliases are created first on that same connection and serve every later call. The statement
 * closed midway is expected to come back from the next prepareCall.
 */
package com.selberix.jdbc;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.*;

/** J4 CallableStatement: functions made with H2's CREATE ALIAS, called through the driver. */
public class CallableStatementTest {

    @RegisterExtension
    static final StandIn standIn = new StandIn();

    public static long add(long a, long b) {
        return a + b;
    }

    public static String greet(String name) {
        return name == null ? null : "Hello " + name;
    }

    /**
     * H2 fills a leading Connection parameter with its own connection, so the SQL call supplies
     * only n; the rows run from 1 to n, labelled "row 1", "row 2" and so on.
     */
    public static ResultSet range(Connection c, int n) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("N", Types.INTEGER, 10, 0);
        rs.addColumn("LABEL", Types.VARCHAR, 20, 0);
        for (int i = 1; i <= n; i++)
            rs.addRow(i, "row " + i);
        return rs;
    }

    public static byte[] flip(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[b.length - 1 - i];
        return r;
    }

    @Test
    void j4CallsReturnValuesAndRows() throws Exception {
        try (Connection c = standIn.connect()) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE ALIAS ADD_UP FOR \"com.selberix.jdbc.CallableStatementTest.add\"");
                st.execute("CREATE ALIAS GREET FOR \"com.selberix.jdbc.CallableStatementTest.greet\"");
                st.execute("CREATE ALIAS RANGE_OF FOR \"com.selberix.jdbc.CallableStatementTest.range\"");
                st.execute("CREATE ALIAS FLIP FOR \"com.selberix.jdbc.CallableStatementTest.flip\"");
            }

            // FLIP reverses the bytes; 0xC8 (200) checks that a byte above 127 survives the round
            // trip as a VARBINARY out parameter.
            try (CallableStatement cs = c.prepareCall("{? = call FLIP(?)}")) {
                cs.registerOutParameter(1, Types.VARBINARY);
                cs.setBytes(2, new byte[] {9, 8, (byte) 0xC8});
                cs.execute();
                assertArrayEquals(new byte[] {(byte) 0xC8, 8, 9}, cs.getBytes(1));
            }
            assertArrayEquals(new byte[] {(byte) 200, 3, 2, 1},
                    ((CacheConnection) c).callBytesClassMethod("User.Bytes", "FLIP", (Object) new byte[] {1, 2, 3, (byte) 200}));

            // Not in try-with-resources, because it is closed by hand below so that the next
            // prepareCall can be compared with it.
            CallableStatement first = c.prepareCall("{? = call ADD_UP(?, ?)}");
            first.registerOutParameter(1, Types.BIGINT);
            first.setLong(2, 40);
            first.setInt(3, 2);
            assertFalse(first.execute());
            assertEquals(42L, first.getLong(1));
            assertFalse(first.wasNull());
            // The return value is also expected under the name RESULT, and from getObject as a
            // Long because it was registered as BIGINT.
            assertEquals(42, first.getInt("RESULT"));
            assertEquals(42L, first.getObject(1));
            first.setInt(2, 1);
            first.setInt(3, 1);
            first.execute();
            assertEquals("2", first.getString(1));
            first.close();

            // This SQL text differs from the first call's, since it has a literal 5, yet the same
            // object is expected back; 10 + 5 gives 15, run through executeUpdate.
            try (CallableStatement cs = c.prepareCall("{? = call ADD_UP(?, 5)}")) {
                assertSame(first, cs, "a closed callable statement is pooled and prepared again");
                cs.registerOutParameter(1, Types.BIGINT);
                cs.setInt(2, 10);
                cs.executeUpdate();
                assertEquals(15, cs.getInt(1));
            }

            // This call form has no braces and is expected to work anyway; a null argument makes
            // greet return null, so wasNull turns true.
            try (CallableStatement cs = c.prepareCall("? = call GREET(?)")) {
                cs.registerOutParameter(1, Types.VARCHAR);
                cs.setString(2, "Ann");
                cs.execute();
                assertEquals("Hello Ann", cs.getString(1));
                cs.setNull(2, Types.VARCHAR);
                cs.execute();
                assertNull(cs.getString(1));
                assertTrue(cs.wasNull());
            }

            // All 5000 rows are read to the end and checked both by column name and by index; the
            // same statement is then run again with 2, which must yield exactly two rows.
            try (CallableStatement cs = c.prepareCall("{call RANGE_OF(?)}")) {
                cs.setInt(1, 5000);
                assertTrue(cs.execute());
                ResultSet rs = cs.getResultSet();
                int n = 0;
                while (rs.next()) {
                    n++;
                    assertEquals(n, rs.getInt("N"));
                    assertEquals("row " + n, rs.getString(2));
                }
                assertEquals(5000, n);
                cs.setInt(1, 2);
                try (ResultSet two = cs.executeQuery()) {
                    assertTrue(two.next());
                    assertTrue(two.next());
                    assertEquals("row 2", two.getString("LABEL"));
                    assertFalse(two.next());
                }
            }
        }
    }
}
