/*
 * Tests prepared statements against the StandIn server. One row of every common column type is
 * inserted and read back; the other tests cover batches, generated keys, 100 KB streams, preparing
 * the same SQL twice, and refusing unset parameters. Each test creates its own table, since all
 * share one server. Two tests connect through traced, which makes the driver log its traffic to a
 * file. After closing the connection, they count lines in that log to check which messages were
 * sent.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/** J3 prepared statements. */
class PreparedStatementTest {

    @RegisterExtension
    static final StandIn standIn = new StandIn();

    /**
     * Each row gives the 14 values for columns 1 to 14 of j3 in order; column 15 is always set
     * null. Row 2's string "skip" is filtered out by the select. Row 3's string holds a quote and
     * a question mark, which must travel as data, not as a literal or a marker. The long in row 1
     * is past the int range.
     */
    private static final Object[][] ROWS = {
        {1, 10_000_000_000L, (short) 7, (byte) 1, 0.5, 1.25f, new BigDecimal("12.34"), "one", true,
            new byte[] {1, 2}, Date.valueOf("2020-02-29"), Time.valueOf("01:02:03"), Timestamp.valueOf("2021-03-04 05:06:07.5"), "obj1"},
        {2, -5L, (short) -7, (byte) -1, -1e10, -3.5f, new BigDecimal("-0.01"), "skip", false,
            new byte[] {(byte) 0xFF}, Date.valueOf("1999-12-31"), Time.valueOf("23:59:59"), Timestamp.valueOf("1970-01-02 00:00:00"), "obj2"},
        {3, 0L, (short) 0, (byte) 127, 3.0, 0f, new BigDecimal("99999999.99"), "it's ?", true,
            new byte[] {0, 0x7F}, Date.valueOf("2000-01-01"), Time.valueOf("12:00:00"), Timestamp.valueOf("2022-06-30 23:59:59.25"), "obj3"},
    };

    /**
     * The logfile property names the file the driver writes its trace to; callers read it only
     * after closing the connection.
     */
    private static Connection traced(Path log) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", StandIn.USER);
        props.setProperty("password", StandIn.PASSWORD);
        props.setProperty("logfile", log.toString());
        return DriverManager.getConnection(standIn.url(), props);
    }

    @Test
    void j3InsertEveryTypeThenSelectWithMarkerAndLiteral() throws Exception {
        try (Connection c = standIn.connect()) {
            c.createStatement().execute("CREATE TABLE j3 (id INT, l BIGINT, sh SMALLINT, b TINYINT, d DOUBLE, f REAL,"
                    + " n DECIMAL(10,2), s VARCHAR(40), ok BOOLEAN, bin VARBINARY(8), dt DATE, tm TIME, ts TIMESTAMP,"
                    + " o VARCHAR(20), nul VARCHAR(10))");
            PreparedStatement ins = c.prepareStatement("INSERT INTO j3 VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (Object[] row : ROWS) {
                ins.setInt(1, (Integer) row[0]);
                ins.setLong(2, (Long) row[1]);
                ins.setShort(3, (Short) row[2]);
                ins.setByte(4, (Byte) row[3]);
                ins.setDouble(5, (Double) row[4]);
                ins.setFloat(6, (Float) row[5]);
                ins.setBigDecimal(7, (BigDecimal) row[6]);
                ins.setString(8, (String) row[7]);
                ins.setBoolean(9, (Boolean) row[8]);
                ins.setBytes(10, (byte[]) row[9]);
                ins.setDate(11, (Date) row[10]);
                ins.setTime(12, (Time) row[11]);
                // For row 3 the stored wall clock must equal the row value. The value is turned
                // into the instant whose UTC wall clock is that value, and passed with a UTC
                // calendar. The plain getTimestamp at the readback must then give the original row
                // value.
                if (row[0].equals(3)) // the moment whose wall clock in UTC is the value
                    ins.setTimestamp(13, Timestamp.from(((Timestamp) row[12]).toLocalDateTime().toInstant(ZoneOffset.UTC)), utc);
                else
                    ins.setTimestamp(13, (Timestamp) row[12]);
                // setObject with a String, read back by getObject as the same String.
                ins.setObject(14, row[13]);
                ins.setNull(15, Types.VARCHAR);
                assertEquals(1, ins.executeUpdate());
            }
            // clearParameters unsets all 15 markers, so running the insert again must fail.
            ins.clearParameters();
            assertThrows(SQLException.class, ins::executeUpdate);

            // A marker and a literal in the same statement. With id > 0, row 2 is dropped by the
            // 'skip' test, so ids 1 and 3 come back in order.
            PreparedStatement sel = c.prepareStatement("SELECT * FROM j3 WHERE id > ? AND s <> 'skip' ORDER BY id");
            sel.setInt(1, 0);
            ResultSet rs = sel.executeQuery();
            for (int id : new int[] {1, 3}) {
                assertTrue(rs.next());
                Object[] row = ROWS[id - 1];
                assertEquals(row[0], rs.getInt(1));
                assertEquals(row[1], rs.getLong(2));
                assertEquals(row[2], rs.getShort(3));
                assertEquals(row[3], rs.getByte(4));
                assertEquals(row[4], rs.getDouble(5));
                assertEquals(row[5], rs.getFloat(6));
                assertEquals(row[6], rs.getBigDecimal(7));
                // The label is upper-case because the column was created unquoted.
                assertEquals(row[7], rs.getString("S"));
                assertEquals(row[8], rs.getBoolean(9));
                assertArrayEquals((byte[]) row[9], rs.getBytes(10));
                assertEquals(row[10], rs.getDate(11));
                assertEquals(row[11], rs.getTime(12));
                assertEquals(row[12], rs.getTimestamp(13));
                assertEquals(row[13], rs.getObject(14));
                assertNull(rs.getString(15));
                assertTrue(rs.wasNull());
            }
            assertFalse(rs.next());
            // Re-binding the same statement to 1 leaves only id 3; the statement is reused without
            // preparing again.
            sel.setInt(1, 1);
            rs = sel.executeQuery();
            assertTrue(rs.next());
            assertEquals(3, rs.getInt("ID"));
            assertFalse(rs.next());
        }
    }

    @Test
    void batchOf100RowsGives100Counts() throws Exception {
        try (Connection c = standIn.connect()) {
            c.createStatement().execute("CREATE TABLE jb (id INT, name VARCHAR(20))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO jb VALUES (?, ?)");
            for (int i = 0; i < 100; i++) {
                ps.setInt(1, i);
                ps.setString(2, "row " + i);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            assertEquals(100, counts.length);
            // Each batch entry inserts one row; SUM(id) is 0+1+...+99 = 99*100/2 = 4950.
            assertTrue(Arrays.stream(counts).allMatch(n -> n == 1));
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*), SUM(id) FROM jb");
            assertTrue(rs.next());
            assertEquals(100, rs.getInt(1));
            assertEquals(4950, rs.getInt(2));
        }
    }

    @Test
    void identityKeyComesBack() throws Exception {
        try (Connection c = standIn.connect()) {
            // The identity column of a fresh table gives 1 and 2 in the loop, then 3 for the
            // insert by column name.
            c.createStatement().execute("CREATE TABLE jk (id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, name VARCHAR(20))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO jk (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
            for (int id = 1; id <= 2; id++) {
                ps.setString(1, "n" + id);
                assertEquals(1, ps.executeUpdate());
                ResultSet keys = ps.getGeneratedKeys();
                assertTrue(keys.next());
                assertEquals(id, keys.getInt(1));
                assertFalse(keys.next());
            }
            // Asking for generated keys by column name instead of by flag; the key is read by its
            // upper-case label ID.
            PreparedStatement byName = c.prepareStatement("INSERT INTO jk (name) VALUES ('x')", new String[] {"id"});
            byName.executeUpdate();
            ResultSet keys = byName.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(3, keys.getInt("ID"));
        }
    }

    @Test
    void streamsOf100KbGoInContinuationMessages(@TempDir Path dir) throws Exception {
        // The fixed seed makes the random data repeatable. The text grows in whole lines until it
        // is at least 100 KB of chars.
        byte[] data = new byte[100 * 1024];
        new Random(3).nextBytes(data);
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 100 * 1024)
            sb.append("text é € ").append(sb.length()).append('\n');
        String text = sb.toString();
        // € has no ISO-8859-1 byte, so it is replaced by E. The text then encodes one byte a char,
        // and its length equals the stream's byte length.
        String ascii = text.replace('€', 'E');
        Path log = dir.resolve("wire.log");
        try (Connection c = traced(log)) {
            c.createStatement().execute("CREATE TABLE js (id INT, bin BLOB, txt CLOB)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO js VALUES (?, ?, ?)");
            ps.setInt(1, 1);
            // Row 1 uses the stream setters without a length and row 2 the ones with a length, so
            // both forms must reach the table intact.
            ps.setBinaryStream(2, new ByteArrayInputStream(data));
            ps.setCharacterStream(3, new StringReader(text));
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 2);
            ps.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
            ps.setAsciiStream(3, new ByteArrayInputStream(ascii.getBytes(StandardCharsets.ISO_8859_1)), (long) ascii.length());
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = c.createStatement().executeQuery("SELECT bin, txt FROM js ORDER BY id");
            for (String expected : new String[] {text, ascii}) {
                assertTrue(rs.next());
                assertArrayEquals(data, rs.getBytes(1));
                assertEquals(expected, rs.getString(2));
            }
        }
        // The log must hold a line for a PU message marked (continued), so the streams went out
        // over more than one message.
        assertTrue(Files.readAllLines(log).stream().anyMatch(l -> l.contains("sent type PU") && l.contains("(continued)")));
    }

    @Test
    void preparingTheSameSqlTwiceSendsOnePrepare(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("wire.log");
        try (Connection c = traced(log)) {
            Statement st = c.createStatement();
            st.execute("CREATE TABLE jc (id INT)");
            st.executeUpdate("INSERT INTO jc VALUES (1), (2)");
            for (int id = 1; id <= 2; id++) {
                // Each statement is closed before the same SQL is prepared again; the count of PP
                // lines at the end must still be 1.
                try (PreparedStatement ps = c.prepareStatement("SELECT id FROM jc WHERE id = ?")) {
                    ps.setInt(1, id);
                    ResultSet rs = ps.executeQuery();
                    assertTrue(rs.next());
                    assertEquals(id, rs.getInt(1));
                }
            }
        }
        assertEquals(1, Files.readAllLines(log).stream().filter(l -> l.contains("sent type PP")).count());
    }

    @Test
    void unsetParameterIsRefused() throws Exception {
        try (Connection c = standIn.connect()) {
            c.createStatement().execute("CREATE TABLE ju (a INT, b INT)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO ju VALUES (?, ?)");
            ps.setInt(1, 1);
            // Executing with parameter 2 unset fails with SQLState 07001. addBatch is refused too,
            // and once the parameter is set the same statement works.
            SQLException ex = assertThrows(SQLException.class, ps::executeUpdate);
            assertEquals("07001", ex.getSQLState());
            assertThrows(SQLException.class, ps::addBatch);
            ps.setInt(2, 2);
            assertEquals(1, ps.executeUpdate());
        }
    }
}
