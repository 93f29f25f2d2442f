/*
 * Runs the driver through DriverManager against the server that the StandIn extension provides.
 * The first test covers DDL, inserts, every ResultSet getter on a full row and on an all-NULL row,
 * metadata, batches, maxRows and statement reuse. The others check that a large result arrives
 * over several fetch replies, that rows cut across a reply boundary read back whole, and that
 * server errors surface as SQLException and BatchUpdateException. Each test opens its own
 * connection and makes its own tables. The helpers at the end build fixed column values from a row
 * number, so inserted and read values can be compared.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/** J2 plain statements and result sets. */
class StatementTest {

    /**
     * Static, so one instance serves every test in the class; the url, user, password and connect
     * calls below all come from it.
     */
    @RegisterExtension
    static final StandIn standIn = new StandIn();

    @Test
    void j2StatementsAndResultSets() throws Exception {
        try (Connection c = DriverManager.getConnection(standIn.url(), StandIn.USER, StandIn.PASSWORD)) {
            Statement st = c.createStatement();
            // execute returns false when there is no result set, so the update count carries the
            // outcome, and for DDL that count is 0.
            assertFalse(st.execute("CREATE TABLE j2 (id INT PRIMARY KEY, name VARCHAR(40), price DECIMAL(10,2),"
                    + " born DATE, at TIME, seen TIMESTAMP, data VARBINARY(8), ok BOOLEAN, ratio DOUBLE)"));
            assertEquals(0, st.getUpdateCount());
            assertNull(st.getResultSet());
            // The doubled quote in 'it''s' is the SQL escape for one apostrophe, so it reads back
            // as it's. This row fills all nine columns, so row 1 exercises every getter.
            assertEquals(1, st.executeUpdate("INSERT INTO j2 VALUES (1, 'it''s', 12.50, DATE '2020-02-29',"
                    + " TIME '13:14:15', TIMESTAMP '2021-03-04 05:06:07.5', X'0A0B', TRUE, 0.25)"));
            // Row 2 sets only id, which leaves eight NULL columns for the wasNull checks.
            assertEquals(1, st.executeUpdate("INSERT INTO j2 (id) VALUES (2)"));

            assertTrue(st.execute("SELECT id, name, price, born, at, seen, data, ok, ratio FROM j2 ORDER BY id"));
            // While a result set is pending, getUpdateCount must return -1.
            assertEquals(-1, st.getUpdateCount());
            ResultSet rs = st.getResultSet();
            assertSame(st, rs.getStatement());
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(9, md.getColumnCount());
            // Unquoted identifiers come back upper-cased, so the label is NAME and the table is
            // J2.
            assertEquals("NAME", md.getColumnLabel(2));
            assertEquals(Types.DECIMAL, md.getColumnType(3));
            assertEquals(2, md.getScale(3));
            assertEquals("J2", md.getTableName(1));
            assertTrue(rs.isBeforeFirst());

            assertTrue(rs.next());
            assertTrue(rs.isFirst());
            assertEquals(1, rs.getInt(1));
            // Lookup by label ignores case: ID and id both resolve to column 1. Every integer
            // width, getString and getObject all read the same INT value.
            assertEquals(1L, rs.getLong("ID"));
            assertEquals((short) 1, rs.getShort("id"));
            assertEquals((byte) 1, rs.getByte(1));
            assertEquals("1", rs.getString(1));
            assertEquals(Integer.valueOf(1), rs.getObject("id"));
            assertEquals("it's", rs.getString("name"));
            // A quoted non-ASCII label must come back unchanged. A separate statement is used so
            // that rs, still on row 1, stays open.
            try (ResultSet latin = c.createStatement().executeQuery("SELECT 1 AS \"Größe\"")) {
                assertEquals("Größe", latin.getMetaData().getColumnLabel(1));
            }
            // BigDecimal.equals compares scale, so the plain getter must give 12.50 at scale 2,
            // and the scale-1 overload must give 12.5.
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(3));
            assertEquals(new BigDecimal("12.5"), rs.getBigDecimal("price", 1));
            assertEquals(12.5, rs.getDouble("price"));
            assertEquals(12.5f, rs.getFloat(3));
            assertEquals(Date.valueOf("2020-02-29"), rs.getDate(4));
            assertEquals(Date.valueOf("2020-02-29"), rs.getObject("born"));
            assertEquals(Time.valueOf("13:14:15"), rs.getTime("at"));
            assertEquals(Timestamp.valueOf("2021-03-04 05:06:07.5"), rs.getTimestamp(6));
            // The calendar overloads read the stored wall time as UTC. Converting the returned
            // instant back into UTC must therefore give the same 05:06:07.5 date-time, and
            // 2020-02-29 for the date.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Timestamp inUtc = rs.getTimestamp("seen", utc);
            assertEquals(Timestamp.valueOf("2021-03-04 05:06:07.5").toLocalDateTime(),
                    inUtc.toInstant().atZone(TimeZone.getTimeZone("UTC").toZoneId()).toLocalDateTime());
            assertEquals(Date.valueOf("2020-02-29").toLocalDate(),
                    Instant.ofEpochMilli(rs.getDate(4, utc).getTime()).atZone(TimeZone.getTimeZone("UTC").toZoneId()).toLocalDate());
            // X'0A0B' is the bytes 10 and 11, and getBytes and getBinaryStream must both return
            // them.
            assertArrayEquals(new byte[] {10, 11}, rs.getBytes("data"));
            try (InputStream in = rs.getBinaryStream(7)) {
                assertArrayEquals(new byte[] {10, 11}, in.readAllBytes());
            }
            try (Reader r = rs.getCharacterStream("name")) {
                // One read into a 10-char buffer must deliver all four characters.
                char[] buf = new char[10];
                assertEquals("it's", new String(buf, 0, r.read(buf)));
            }
            assertEquals("it's", new String(rs.getAsciiStream(2).readAllBytes()));
            assertTrue(rs.getBoolean("ok"));
            assertEquals(Boolean.TRUE, rs.getObject(8));
            assertEquals(0.25, rs.getDouble("ratio"));
            // wasNull reflects only the last getter, which here read a non-null ratio.
            assertFalse(rs.wasNull());

            assertTrue(rs.next());
            assertEquals(2, rs.getRow());
            assertNull(rs.getString("name"));
            assertTrue(rs.wasNull());
            // A NULL read as a primitive gives 0 and sets wasNull, while the object getters below
            // return null.
            assertEquals(0, rs.getInt(3));
            assertTrue(rs.wasNull());
            assertNull(rs.getBigDecimal(3));
            assertNull(rs.getDate("born"));
            assertNull(rs.getTimestamp(6));
            assertNull(rs.getBytes(7));
            assertNull(rs.getObject(9));
            // getBoolean on NULL gives false, again flagged by wasNull.
            assertFalse(rs.getBoolean(8));
            assertTrue(rs.wasNull());
            assertTrue(rs.isLast());
            assertFalse(rs.next());
            assertTrue(rs.isAfterLast());
            assertThrows(SQLException.class, () -> rs.findColumn("nope"));
            rs.close();
            assertTrue(rs.isClosed());
            // Once the result set is closed, next must throw.
            assertThrows(SQLException.class, rs::next);

            assertEquals(1, st.executeUpdate("UPDATE j2 SET name = 'two' WHERE id = 2"));
            // There is no WHERE clause, so rows 1 and 2 both change and the count is 2.
            assertEquals(2, st.executeUpdate("UPDATE j2 SET ratio = 1.5"));
            st.addBatch("INSERT INTO j2 (id, name) VALUES (3, 'three')");
            st.addBatch("UPDATE j2 SET price = 1 WHERE id >= 2");
            st.addBatch("DELETE FROM j2 WHERE id = 1");
            // Counts come per command, in order: the insert of id 3 gives 1, the update matches
            // ids 2 and 3 for 2, and the delete of id 1 gives 1. The second call returns an empty
            // array because executing clears the batch.
            assertArrayEquals(new int[] {1, 2, 1}, st.executeBatch());
            assertArrayEquals(new int[0], st.executeBatch());

            // Only ids 2 and 3 remain, so with maxRows 1 the query stops after id 2, whose name is
            // two.
            st.setMaxRows(1);
            try (ResultSet limited = st.executeQuery("SELECT name FROM j2 ORDER BY id")) {
                assertTrue(limited.next());
                assertEquals("two", limited.getString(1));
                assertFalse(limited.next());
            }

            st.close();
            assertTrue(st.isClosed());
            // The closed st is handed back by createStatement. It must come back open, with
            // maxRows reset from 1 to 0.
            Statement again = c.createStatement();
            assertSame(st, again, "the closed statement comes back from the pool");
            assertFalse(again.isClosed());
            assertEquals(0, again.getMaxRows());
            try (ResultSet rows = again.executeQuery("SELECT COUNT(*) AS n, SUM(price) FROM j2")) {
                assertTrue(rows.next());
                assertEquals(2, rows.getInt("n"));
                // Both remaining rows have price 1, so SUM gives 2 and keeps the column's scale of
                // 2.
                assertEquals(new BigDecimal("2.00"), rows.getBigDecimal(2));
            }
            again.execute("DROP TABLE j2");

            // a numeric literal keeps its own type, as in H2 with the literal in place
            again.execute("CREATE TABLE lit (k INT)");
            again.executeUpdate("INSERT INTO lit VALUES (7), (8), (9)");
            // The products and quotients compare as doubles: k=7 gives 17.5 and 3.5, and k=9 gives
            // 22.5 and 4.5.
            try (ResultSet rows = again.executeQuery("SELECT k * 2.5, k / 2.0 FROM lit ORDER BY k")) {
                for (int k = 7; k <= 9; k++) {
                    assertTrue(rows.next());
                    assertEquals(k * 2.5, rows.getDouble(1));
                    assertEquals(k / 2.0, rows.getDouble(2));
                }
            }
            // The literal is mixed with a bound parameter: k > 7 keeps 8 and 9, so SUM(k * 0.5) =
            // 4 + 4.5 = 8.5.
            try (PreparedStatement ps = c.prepareStatement("SELECT SUM(k * 0.5) FROM lit WHERE k > ?")) {
                ps.setInt(1, 7);
                try (ResultSet rows = ps.executeQuery()) {
                    assertTrue(rows.next());
                    assertEquals(8.5, rows.getDouble(1));
                }
            }
        }
    }

    @Test
    void rowsComeInSeveralFetchReplies(@TempDir Path dir) throws Exception {
        int n = 1000;
        try (Connection c = DriverManager.getConnection(standIn.url(), StandIn.USER, StandIn.PASSWORD);
             Statement st = c.createStatement()) {
            st.execute("CREATE TABLE many (id INT, name VARCHAR(80), amount DECIMAL(12,3), birthday DATE, stamp TIMESTAMP,"
                    + " bits VARBINARY(4), flag BOOLEAN, big BIGINT, ratio DOUBLE)");
            // Every tenth row inserts only id, leaving the other eight columns NULL. The VARBINARY
            // literal is i as eight hex digits, so i=258 gives X'00000102'.
            for (int i = 0; i < n; i++)
                st.addBatch(i % 10 == 0 ? "INSERT INTO many (id) VALUES (" + i + ")"
                        : "INSERT INTO many VALUES (" + i + ", '" + name(i) + "', " + amount(i) + ", DATE '" + day(i)
                        + "', TIMESTAMP '" + stamp(i) + "', X'" + String.format("%08x", i) + "', " + (i % 2 == 0)
                        + ", " + (1L << 40) * i + ", " + i / 8.0 + ")");
            int[] counts = st.executeBatch();
            assertEquals(n, counts.length);
            assertTrue(Arrays.stream(counts).allMatch(k -> k == 1));
        }

        Path log = dir.resolve("wire.log");
        Properties props = new Properties();
        props.setProperty("user", StandIn.USER);
        props.setProperty("password", StandIn.PASSWORD);
        // The logfile property makes the driver write a wire log, which is read after the
        // connection closes.
        props.setProperty("logfile", log.toString());
        try (Connection c = DriverManager.getConnection(standIn.url(), props);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM many ORDER BY id")) {
            int i = 0;
            while (rs.next()) {
                assertEquals(i, rs.getInt(1));
                assertEquals(i, rs.getInt("id"));
                if (i % 10 == 0) {
                    // Columns 2 to 9 are NULL on these rows, and getLong on NULL gives 0 with
                    // wasNull set.
                    for (int col = 2; col <= 9; col++) {
                        assertNull(rs.getObject(col));
                        assertTrue(rs.wasNull());
                    }
                    assertNull(rs.getString("name"));
                    assertEquals(0L, rs.getLong("big"));
                    assertTrue(rs.wasNull());
                } else {
                    assertEquals(name(i), rs.getString(2));
                    assertEquals(name(i), rs.getString("NAME"));
                    assertEquals(new BigDecimal(amount(i)), rs.getBigDecimal(3));
                    assertEquals(new BigDecimal(amount(i)), rs.getBigDecimal("amount"));
                    assertEquals(Date.valueOf(day(i)), rs.getDate(4));
                    assertEquals(Date.valueOf(day(i)), rs.getDate("birthday"));
                    assertEquals(Timestamp.valueOf(stamp(i)), rs.getTimestamp(5));
                    assertEquals(Timestamp.valueOf(stamp(i)), rs.getTimestamp("stamp"));
                    // The expected bytes are i in big-endian order, matching the %08x literal used
                    // on insert.
                    byte[] bits = {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i};
                    assertArrayEquals(bits, rs.getBytes(6));
                    assertArrayEquals(bits, rs.getBytes("bits"));
                    assertEquals(i % 2 == 0, rs.getBoolean(7));
                    assertEquals(i % 2 == 0, rs.getBoolean("flag"));
                    assertEquals((1L << 40) * i, rs.getLong(8));
                    // getObject must give a Long on BIGINT and a Double on DOUBLE. The Long is i
                    // times 2^40, about 1.1e15 at i=999. i/8.0 is exact in binary, so plain
                    // equality holds.
                    assertEquals((1L << 40) * i, rs.getObject("big"));
                    assertEquals(i / 8.0, rs.getDouble(9));
                    assertEquals(i / 8.0, rs.getObject("ratio"));
                    assertFalse(rs.wasNull());
                }
                i++;
            }
            // All 1000 rows must arrive in id order, with none lost at a reply boundary.
            assertEquals(n, i);
        }
        // Each log line containing this text counts as one fetch request, and the first reply
        // comes without one. Two or more requests therefore mean at least three replies.
        long fetches = Files.readAllLines(log).stream().filter(l -> l.contains("sent type FD")).count();
        assertTrue(fetches >= 2, "rows came in " + (fetches + 1) + " replies");
    }

    @Test
    void rowSplitOverTwoFetchReplies() throws Exception {
        try (Connection c = standIn.connect(); Statement st = c.createStatement()) {
            // Three text columns of up to 19999 characters each give rows near 60 KB.
            st.execute("CREATE TABLE wide (id INT, a VARCHAR(20000), b VARCHAR(20000), c VARCHAR(20000))");
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO wide VALUES (?, ?, ?, ?)")) {
                for (int i = 0; i < 300; i++) {
                    ins.setInt(1, i);
                    for (int col = 0; col < 3; col++)
                        ins.setString(col + 2, wide(i, col));
                    ins.addBatch();
                }
                ins.executeBatch();
            }
            // rows of up to 60 KB in replies of 32 KB: a full fetch reply ends inside a row
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM wide WHERE id >= ? ORDER BY id")) {
                ps.setInt(1, 0);
                // The same rows are read twice, by a plain query and by a prepared one, so both
                // paths must rebuild rows split across replies.
                for (ResultSet rs : new ResultSet[] {st.executeQuery("SELECT * FROM wide ORDER BY id"), ps.executeQuery()}) {
                    int i = 0;
                    for (; rs.next(); i++) {
                        assertEquals(i, rs.getInt(1));
                        for (int col = 0; col < 3; col++)
                            assertEquals(wide(i, col), rs.getString(col + 2));
                    }
                    assertEquals(300, i);
                }
            }
        }
    }

    @Test
    void rowWhoseLengthHeaderIsCutIsPartial() throws Exception {
        // a one-byte field, then the first two bytes of a three-byte header
        byte[] reply = {3, 1, 'a', 0, 0x2C};
        // Indexing runs over all five bytes; because the header is cut, indexRow must return false
        // and set partialIndex.
        CacheResultSetRow row = new CacheResultSetRow(2, 0);
        assertFalse(row.indexRow(reply, reply.length));
        assertTrue(row.partialIndex);
    }

    private static String wide(int i, int col) {
        // The letter cycles a to z with i + col, and the length is (i*7919 + col*6007) mod 20000,
        // so it ranges from 0 to 19999. For example, i=3 and col=1 give 29764 mod 20000 = 9764
        // copies of e, and i=0 with col=0 gives the empty string.
        return String.valueOf((char) ('a' + (i + col) % 26)).repeat((i * 7919 + col * 6007) % 20000);
    }

    @Test
    void serverErrorsBecomeSQLExceptions() throws Exception {
        try (Connection c = DriverManager.getConnection(standIn.url(), StandIn.USER, StandIn.PASSWORD);
             Statement st = c.createStatement()) {
            SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM no_such_table"));
            // The message names the table in upper case, and the SQLState is S0002.
            assertTrue(ex.getMessage().contains("NO_SUCH_TABLE"), ex.getMessage());
            assertEquals("S0002", ex.getSQLState());

            st.execute("CREATE TABLE errs (id INT PRIMARY KEY)");
            st.addBatch("INSERT INTO errs VALUES (1)");
            // The second insert repeats primary key 1.
            st.addBatch("INSERT INTO errs VALUES (1)");
            st.addBatch("INSERT INTO errs VALUES (2)");
            BatchUpdateException bex = assertThrows(BatchUpdateException.class, st::executeBatch);
            // The first command succeeds. The duplicate and every command after it are reported as
            // EXECUTE_FAILED, with SQLState class 23000, integrity constraint violation.
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, Statement.EXECUTE_FAILED}, bex.getUpdateCounts());
            assertEquals("23000", bex.getSQLState());

            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM errs")) {
                assertTrue(rs.next());
                // Only id 1 is stored, so the third insert was not applied even though its key is
                // new.
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    private static String name(int i) {
        // The long text makes each row wider, so fewer rows fit in one reply.
        return "row " + i + " of a table wide enough to need more than one fetch reply";
    }

    private static String amount(int i) {
        // The value is i × 1.125 negated, at scale 3: i=3 gives -3.375 and i=1 gives -1.125.
        // setScale(3) never rounds, because the product already has scale 3.
        return new BigDecimal(i).multiply(new BigDecimal("1.125")).negate().setScale(3).toPlainString();
    }

    private static String day(int i) {
        // The date i days after 2001-01-01 in ISO form, so i=1 gives 2001-01-02.
        return Date.valueOf("2001-01-01").toLocalDate().plusDays(i).toString();
    }

    private static String stamp(int i) {
        // Each row adds seven minutes and i microseconds to 2010-06-01 00:00. Timestamp.toString
        // drops trailing zero nanoseconds, so i=2 gives 2010-06-01 00:14:00.000002.
        return Timestamp.valueOf(Timestamp.valueOf("2010-06-01 00:00:00").toLocalDateTime().plusMinutes(7L * i).plusNanos(1000L * i)).toString();
    }
}
